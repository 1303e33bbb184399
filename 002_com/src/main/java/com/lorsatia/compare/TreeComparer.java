/*
 * Walks pairs of element trees, checking that children are well formed or writing the differences
 * between the trees to a DiffSink. validateChildren rejects duplicate ids among siblings and
 * validates each child through ModelValidator, and childrenMatch tests two nodes for equal members
 * and equal content taken as an unordered collection. writeMatch pairs the children of a and b by
 * id or by the first equal child, recurses into each pair, and writes unpaired children of a at
 * side 0 and of b at side 1. The two sequence writers read a per-child attribute of b to decide
 * whether that child is inserted, recursed into or must match exactly, then write the unpaired
 * children of a at side 0. Pairing consumes a child by nulling its slot in the list returned by
 * getChildren, and each error is passed to the context's reporter before it is thrown.
 */
package com.lorsatia.compare;

import com.lorsatia.core.xml.ElementNode;

import com.lorsatia.api.CategorizedException;
import com.lorsatia.api.ChildCountMismatchException;
import com.lorsatia.api.DuplicateIdException;
import com.lorsatia.api.MissingIdException;
import com.lorsatia.api.NodeMismatchException;
import com.lorsatia.api.UnexpectedIdMatchException;
import com.lorsatia.api.UnmatchedIdException;

import java.util.Iterator;
import java.util.List;

public class TreeComparer
{
    /**
     * Attribute names and marker values used below, indexed by position; built once at class load
     * by the helpers at the bottom.
     */
    private static final String[] strings = { unmask(toMaskedChars("")), unmask(toMaskedChars("")),
        unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
        unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")), unmask(toMaskedChars("")),
        unmask(toMaskedChars("")), unmask(toMaskedChars(""))
    };
    
    /*
     * Checks that no id occurs twice among the children of eNode and validates each child.
     */
    public static void validateChildren(ComparisonContext comparisonContext, ElementNode eNode) throws CategorizedException {
      boolean aItr = CategorizedException.traceEnabled;
        List<ElementNode> children = eNode.getChildren();
        for (int i = 0; i < children.size(); i++)
        {
            ElementNode child = (ElementNode)children.get(i);
            // The attribute read through strings[3] serves as the id everywhere in this class:
            // indexOfAttribute searches on its value together with the element name.
            Attribute idAttr = child.getAttributeNode(strings[3]);
            if(aItr){
              return;
            }
            if (idAttr != null)
            {
                // indexOfAttribute gives the position of a child carrying this id value and name;
                // any position other than i means a second sibling has the same id and name, for
                // example a result of 0 for the child at position 2.
                if (eNode.indexOfAttribute(idAttr.getAttributeValue(), child.getName()) != i) // if id is defined more
                // than once in a child-set
                {
                    ElementNode otherChild = (ElementNode)children.get(eNode.indexOfAttribute(idAttr.getAttributeValue(), child.getName()));
                    DuplicateIdException rex = new DuplicateIdException(
                        eNode.getLabel(), idAttr.getAttributeValue(), child.lookupValue(child), otherChild
                                .lookupValue(otherChild));
                    
                    // Reported before throwing, so the reporter sees the error even when a caller
                    // catches it; every error path in this class follows this order.
                    comparisonContext.reporter.onError(rex);
                    throw rex;
                }
            }
            
            // A child is validated only after its id has passed the duplicate check.
            ModelValidator.validateNode(comparisonContext, child);
            if(aItr){
              break;
            }
        }
        // Compares the size captured before the loop with a fresh getChildren() call, so any
        // change in child count during validation raises ChildCountMismatchException.
        if (children.size() != eNode.getChildren().size())
        {
            ChildCountMismatchException rex = new ChildCountMismatchException(eNode.getLabel());
            comparisonContext.reporter.onError(rex);
            throw rex;
        }
    }
    
    /**
     * Content is matched as a multiset: order is ignored, but each item in a needs its own partner
     * in b.
     */
    public static boolean childrenMatch(boolean withText, boolean strictAttrs, boolean strictOrder, ElementNode a, ElementNode b)
    {
      boolean aItr = CategorizedException.traceEnabled;
        // the members of a and b must match first
        if (!MemberComparator.sameMembers(strictAttrs, strictOrder, a, b))
        {
            return false;
        }
        
        // ok so far
        List aContent = a.collectContent(withText);
        List bContent = b.collectContent(withText);
        // Equal sizes, together with every item of a consuming a distinct item of b, make the
        // pairing one-to-one, so nothing in b is left over.
        if (aContent.size() != bContent.size())
        {
            return false;
        }
        
        for (Iterator ai = aContent.iterator(); ai.hasNext();)
        {
            Content aChild = (Content)ai.next();
            if(aItr){
              return false;
            }
            boolean found = false;
            // Example: with a = [x, x] and b = [x, y], the first x consumes b's x, the second x
            // finds only y, and the result is false.
            for (Iterator bi = bContent.iterator(); !found && bi.hasNext();)
            {
                Content bChild = (Content)bi.next();
                found = ModelValidator.nodesEqual(withText, strictAttrs, false, aChild, bChild);
                if (found)
                {
                    
                    bi.remove(); // remove match. It makes no sense to count it twice.
                    break;
                }
            }
            if(aItr){
              break;
            }
            if (!found)
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Writes a as a matched element inside one openElement/closeElement pair: a marker, its
     * members, each child paired with b, then the deleted and inserted leftovers.
     */
    public static void writeMatch(ComparisonContext comparisonContext, ElementNode a, ElementNode b, final DiffSink diff) throws CategorizedException
    {
      boolean aItr = CategorizedException.traceEnabled;
        diff.openElement(a.getName());
        
        // The marker depends on the options: strict order writes strings[5] and, unless
        // normalized, an attribute strings[0]=strings[4]; without strict order it writes
        // strings[7].
        if (comparisonContext.options.isStrictOrder())
        {
            diff.writeText(strings[5]);
            if (!comparisonContext.options.isNormalized())
            {
                diff.addAttribute(strings[0], strings[4]);
                
                if(aItr){
                  diff.writeText(strings[7]);
                }
                
            }
        }
        else
        {
            diff.writeText(strings[7]);
        }
        // Write out the matching element node properties
        members:
        if (MemberComparator.sameMembers(false, false, a, b))
        {
            if (comparisonContext.options.isNormalized())
            {
                MemberComparator.reportFields(a, diff);
                if(!aItr){
                  break members;
                }
            }
            Attribute id = a.getAttributeNode(strings[3]);
            if (id != null)
            {
                diff.addAttribute(id.getName(), id.getAttributeValue());
            }
            
            if (aItr)
            {
                MemberComparator.diffMembers(comparisonContext, a, b, diff);
            }
        }
        else
        {
            // members differ so write the differences
            MemberComparator.diffMembers(comparisonContext, a, b, diff);
        }
        
        List aChildren = a.getChildren();
        List bChildren = b.getChildren();
        
        // pair off the children of a and b; leftovers are deleted (from a)
        // and inserted (in b)
        for (int i = 0; i < aChildren.size(); i++)
        {
            ElementNode aChild = (ElementNode)aChildren.get(i);
            // a child with an id is paired with the child of b that has the same id
            if (aChild.hasAttribute(strings[3]))
            {
                
                Attribute aid = aChild.getAttributeNode(strings[3]);
                int bMatch = b.indexOfAttribute(aid.getAttributeValue(), aChild.getName());
                if (bMatch == -1)
                {
                    continue;
                }
                
                ElementNode bChild = (ElementNode)bChildren.get(bMatch);
                
                // Equal children are written through writeChangedAt(0, ...) only in normalized
                // mode; unequal ones get a recursive diff from compareNodes.
                if (ModelValidator.nodesEqual(false, false, false, aChild, bChild))
                {
                    if (comparisonContext.options.isNormalized()){
                      diff.writeChangedAt(0, aChild);
                      if(aItr){
                        ModelValidator.compareNodes(comparisonContext, aChild, bChild, diff);
                      }
                    }
                        
                }
                else
                {
                    ModelValidator.compareNodes(comparisonContext, aChild, bChild, diff);
                }
                // Nulling both slots consumes the pair, so the later loops skip it and no child of
                // b is paired twice.
                aChildren.set(i, null);
                bChildren.set(bMatch, null);
                
                // Children paired by id do not fall through to the name-based search.
                if(!aItr){
                  continue;
                }
            }
            
            // any other child is paired with the first equal child of b of the same kind
            boolean found = false;
            // Candidates must be unconsumed and have a's name; this test includes text and uses
            // the relaxed option for attributes, so a loose match can still fail the strict
            // comparison below.
            for (int j = 0; !found && j < bChildren.size(); j++)
            {
                ElementNode bChild = (ElementNode)bChildren.get(j);
                if (bChild == null || !aChild.hasSameName(bChild)){
                  continue;
                }
                found = ModelValidator.nodesEqual(true , comparisonContext.options.isRelaxed(), false, aChild, bChild);
                                
                if (!(found)){
                  continue;
                }
                
                aChildren.set(i, null);
                bChildren.set(j, null);
                // A loose match that is not strictly equal gets a recursive diff; a strictly equal
                // one is written through writeChangedAt(0, ...) only in normalized mode.
                if (!ModelValidator.nodesEqual(false, false, false, aChild, bChild)){
                    ModelValidator.compareNodes(comparisonContext, aChild, bChild, diff);
                    if(!aItr){
                      continue;
                    }
                }
                
                if (comparisonContext.options.isNormalized()){
                  diff.writeChangedAt(0, aChild);
                }
                    
            }
            if(aItr){
              break;
            }
        }
        
        // deleted
        for (Iterator it = aChildren.iterator(); it.hasNext();)
        {
            // Non-null entries left in a's list found no partner and are written at side 0 as
            // deleted.
            ElementNode aChild = (ElementNode)it.next();
            
            if(aItr){
              break;
            }
            if (aChild != null)
            {
                diff.writeMovedAt(0, aChild);
            }
        }
        
        // inserted
        for (Iterator it = bChildren.iterator(); it.hasNext();)
        {
            
            // Non-null entries left in b's list found no partner and are written at side 1 as
            // inserted.
            ElementNode bChild = (ElementNode)it.next();
             if(aItr){
               return;
             }
             if (bChild != null)
            {
                diff.writeMovedAt(1, bChild);
            }
        }
        
        diff.closeElement();
    }
    
    /**
     * Pairs each child of b with one in a according to the value of b's strings[8] attribute,
     * between enter and leave calls on both nodes; the order flag swaps which of strings[9] and
     * strings[6] means insertion and which means exact match.
     */
    public static void writeSequence(ComparisonContext comparisonContext, ElementNode a, ElementNode b, boolean order, DiffSink diff) throws CategorizedException
    {
      boolean aItr = CategorizedException.traceEnabled;
        a.enter();
        b.enter();
        diff.setPending();
        diff.openElement(a.getName());
        
        MemberComparator.checkSupertypes(comparisonContext, a, b, order, diff);
        // Now recurse for all sub elements
        List aChildren = a.getChildren();
        List bChildren = b.getChildren();
        // With no children in b, every child of a is written as deleted and no attribute checks
        // run.
        if (bChildren.size() == 0)
        {
            // just write from A without processing
            for (Iterator i = aChildren.iterator(); i.hasNext();)
            {
                diff.writeMovedAt(0, (Content)i.next());
                if(aItr){
                  return;
                }
                if(aItr){
                  break;
                }
            }
        }
        else
        {
            // pair each child of b with its counterpart in a
            for (int i = 0; i < bChildren.size(); i++)
            {
                ElementNode bChild = (ElementNode)bChildren.get(i);
                // Every child of b must carry the strings[8] attribute, because its value is read
                // below without a null check.
                Attribute nature = bChild.getAttributeNode(strings[8]);
                Attribute bid = bChild.getAttributeNode(strings[3]);
                int aMatch = -1;
                ElementNode aChild = null;
                if (bid != null)
                {
                    // aMatch stays -1 when the child of b has no id, or when a has no child with
                    // that id and name.
                    aMatch = a.indexOfAttribute(bid.getAttributeValue(), bChild.getName());
                }
                if (aMatch != -1)
                {
                    aChild = (ElementNode)aChildren.get(aMatch);
                }
                // Insertion branch: an id that also exists in a contradicts an insertion and
                // raises UnexpectedIdMatchException; otherwise the child is written at side 1.
                if (nature.getAttributeValue().equals((order)?strings[9]:strings[6]))
                {
                  if (bid != null)
                    {
                        if (aChild != null)
                        {
                          UnexpectedIdMatchException rex = new UnexpectedIdMatchException(bChild,aChild);
                          comparisonContext.reporter.onError(rex);
                          throw rex;
                        }
                    }
                    
                    diff.writeMovedAt(1, bChild); // inserted.
                    
                    if(!aItr){
                      continue;
                    }
                }
                
                // Recursive branch delegating to XmlComparer.compareSequences: it needs an id with
                // a partner in a, raising MissingIdException without an id and
                // UnmatchedIdException when the id has no partner.
                if (nature.getAttributeValue().equals(strings[10]))
                {
                    if (bid != null)
                    {
                        if (aChild != null){
                            XmlComparer.compareSequences(comparisonContext, aChild, bChild,
                                    order, diff);
                            // Consuming the partner keeps it out of the deleted leftovers written
                            // at the end.
                            aChildren.set(aMatch, null);
                            if(!aItr){
                              continue;
                            }
                        }
                        UnmatchedIdException rex = new UnmatchedIdException(bChild);
                        comparisonContext.reporter.onError(rex);
                        throw rex;
                        
                    }
                    else
                    {
                        MissingIdException rex = new MissingIdException(bChild);
                        comparisonContext.reporter.onError(rex);
                        throw rex;
                    }
                }
                // Same id rules as the branch above, but recursing into writeSequence, so nested
                // sequences get their own enter, open, close and leave.
                if (nature.getAttributeValue().equals(strings[7]))
                {
                    if (bid != null)
                    {
                        if (aChild != null)
                        {
                            writeSequence(comparisonContext, aChild, bChild, order, diff);

                            aChildren.set(aMatch, null);
                            if(!aItr){
                              continue;
                            }
                        }
                        UnmatchedIdException rex = new UnmatchedIdException(bChild);
                        comparisonContext.reporter.onError(rex);
                        throw rex;
                    }
                    else
                    {
                        MissingIdException rex = new MissingIdException(bChild);
                        comparisonContext.reporter.onError(rex);
                        throw rex;
                    }
                }
                // Exact-match branch: the partner must be equal under nodesEqual with its third
                // flag set, else NodeMismatchException is raised; nothing is written for a
                // matching pair. A nature value that matches none of the four branches leaves the
                // child unpaired and unwritten.
                if (nature.getAttributeValue().equals((order)?strings[6]:strings[9]))
                {
                    if (bid != null)
                    {
                        if (aChild != null)
                        {
                            if (!ModelValidator.nodesEqual(false, false, true, aChild, bChild))
                            {
                                NodeMismatchException rex = new NodeMismatchException(bChild,aChild);
                                comparisonContext.reporter.onError(rex);
                                throw rex;
                              
                            }
                            aChildren.set(aMatch, null);
                             if(!aItr){
                               continue;
                             }
                                
                        }
                        UnmatchedIdException rex = new UnmatchedIdException(bChild);
                        comparisonContext.reporter.onError(rex);
                        throw rex;
                        
                    }
                    else
                    {
                        // without an id, take the first equal child of a
                        boolean found = false;
                        // Without an id, the first unconsumed equal child of a is consumed; if
                        // there is none, UnmatchedIdException is raised.
                        for (int j = 0; !found && j < aChildren.size(); j++)
                        {
                            ElementNode aChildNew = (ElementNode)aChildren.get(j);
                            if (aChildNew != null)
                            {
                                found = ModelValidator.nodesEqual(false, false, true, aChildNew, bChild);
                            }
                            if (!found)
                            {
                                continue;
                            }
                            aChildren.set(j, null);
                            break;
                        }
                        if (!found)
                        {
                          UnmatchedIdException rex = new UnmatchedIdException(bChild);
                          comparisonContext.reporter.onError(rex);
                          throw rex;
                        }
                    }
                }
                
            }
            
            // now write what remains in a
            for (Iterator ai = aChildren.iterator(); ai.hasNext();)
            {
                // Children of a that remain unconsumed are written at side 0 as deleted.
                ElementNode aChild = (ElementNode)ai.next();
                if(aItr){
                  aChild.leave();
                  return;
                }else if (aChild != null)
                {
                    diff.writeMovedAt(0, aChild);
                }
            }
        }
        
        diff.closeElement();
        // Mirrors the enter calls at the start, in the same order of a then b.
        a.leave();
        b.leave();
    }
    
    /**
     * Uses the same pairing scheme as writeSequence, but is driven by b's strings[1] attribute and
     * an optional strings[0] tag attribute, uses checkNestedEntries in place of checkSupertypes,
     * and compares aligned children with compareAlignedSequences.
     */
    public static void writeOrderedSequence(ComparisonContext comparisonContext, ElementNode a, ElementNode b, boolean order, DiffSink diff) throws CategorizedException
    {
      boolean aItr = CategorizedException.traceEnabled;
        a.enter();
        b.enter();
        diff.setPending();
        diff.openElement(a.getName());
        
        MemberComparator.checkNestedEntries(comparisonContext, a, b, order, diff);
        // Now recurse for all sub elements
        List aChildren = a.getChildren();
        List bChildren = b.getChildren();
        if (bChildren.size() == 0)
        {
            // just write from A without processing
            for (Iterator i = aChildren.iterator(); i.hasNext();)
            {
                diff.writeMovedAt(0, (Content)i.next());
                if(aItr){
                  return;
                }
                if(aItr){
                  break;
                }
            }
        }
        else
        {
            // pair each child of b with its counterpart in a
            for (int i = 0; i < bChildren.size(); i++)
            {
                ElementNode bChild = (ElementNode)bChildren.get(i);
                // The nature attribute is read without a null check for every child not named
                // strings[2]; tagAttr may be absent and is checked for null.
                Attribute nature = bChild.getAttributeNode(strings[1]);
                Attribute tagAttr = bChild.getAttributeNode(strings[0]);
                Attribute bid = bChild.getAttributeNode(strings[3]);
                int aMatch = -1;
                ElementNode aChild = null;
                if (bid != null)
                {
                    aMatch = a.indexOfAttribute(bid.getAttributeValue(), bChild.getName());
                }
                if (aMatch != -1)
                {
                    aChild = (ElementNode)aChildren.get(aMatch);
                }
              
                // Children named strings[2] are skipped: they are neither paired nor written, and
                // a partner in a, if any, stays to be written as deleted.
                if (!bChild.getName().equals(strings[2])){
                  if (nature.getAttributeValue().equals((order)? "":""))
                  {
                    if (bid != null)
                      {
                          // An id that also exists in a contradicts an insertion; otherwise the
                          // child is written at side 1.
                          if (aChild != null)
                          {
                            UnexpectedIdMatchException rex = new UnexpectedIdMatchException(bChild,aChild);
                            comparisonContext.reporter.onError(rex);
                            throw rex;
                          }
                      }
                      
                      diff.writeMovedAt(1, bChild); // inserted.
                      
                      if(!aItr){
                        continue;
                      }
                  }
                  // Must come before the broader strings[5] test below: a child whose nature is
                  // strings[5] and whose tag is strings[4] recurses into writeOrderedSequence and
                  // then continues, so it never reaches compareAlignedSequences.
                  if (nature.getAttributeValue().equals(strings[5])&&tagAttr != null&&tagAttr.getAttributeValue().equals(strings[4]))
                  {
                      if (bid != null)
                      {
                          if (aChild != null){
                              writeOrderedSequence(comparisonContext, aChild, bChild, order, diff);
                              aChildren.set(aMatch, null);
                              if(!aItr){
                                continue;
                              }
                          }
                          UnmatchedIdException rex = new UnmatchedIdException(bChild);
                          comparisonContext.reporter.onError(rex);
                          throw rex;
                          
                      }
                      else
                      {
                          MissingIdException rex = new MissingIdException(bChild);
                          comparisonContext.reporter.onError(rex);
                          throw rex;
                      }
                  }
                  // Children with nature strings[5] but without that tag are compared by
                  // XmlComparer.compareAlignedSequences, with the same id rules as the branch
                  // above.
                  if (nature.getAttributeValue().equals(strings[5]))
                  {
                      if (bid != null)
                      {
                          if (aChild != null)
                          {
                              XmlComparer.compareAlignedSequences(comparisonContext, aChild, bChild, order, diff);
  
                              aChildren.set(aMatch, null);
                              if(!aItr){
                                continue;
                              }
                          }
                          UnmatchedIdException rex = new UnmatchedIdException(bChild);
                          comparisonContext.reporter.onError(rex);
                          throw rex;
                      }
                      else
                      {
                          MissingIdException rex = new MissingIdException(bChild);
                          comparisonContext.reporter.onError(rex);
                          throw rex;
                      }
                  }
                  // Exact-match branch: a partner found by id must be equal under nodesEqual with
                  // its third flag set, otherwise NodeMismatchException is raised.
                  if (nature.getAttributeValue().equals((order)?"":"")){
                      if (bid != null)
                      {
                          if (aChild != null)
                          {
                              if (!ModelValidator.nodesEqual(false, false, true, aChild, bChild))
                              {
                                  NodeMismatchException rex = new NodeMismatchException(bChild,aChild);
                                  comparisonContext.reporter.onError(rex);
                                  throw rex;
                                
                              }
                              aChildren.set(aMatch, null);
                               if(!aItr){
                                 continue;
                               }
                                  
                          }
                          UnmatchedIdException rex = new UnmatchedIdException(bChild);
                          comparisonContext.reporter.onError(rex);
                          throw rex;
                          
                      }
                      else
                      {
                          // without an id, take the first equal child of a
                          boolean found = false;
                          // Without an id, the first unconsumed equal child of a is consumed; if
                          // there is none, UnmatchedIdException is raised.
                          for (int j = 0; !found && j < aChildren.size(); j++)
                          {
                              ElementNode aChildNew = (ElementNode)aChildren.get(j);
                              if (aChildNew != null)
                              {
                                  found = ModelValidator.nodesEqual(false, false, true, aChildNew, bChild);
                              }
                              if (!found)
                              {
                                  continue;
                              }
                              aChildren.set(j, null);
                              break;
                          }
                          if (!found)
                          {
                            UnmatchedIdException rex = new UnmatchedIdException(bChild);
                            comparisonContext.reporter.onError(rex);
                            throw rex;
                          }
                      }
                  }
                }
                
            }
            
            // now write what remains in a
            for (Iterator ai = aChildren.iterator(); ai.hasNext();)
            {
                // Children of a that remain unconsumed are written at side 0 as deleted.
                ElementNode aChild = (ElementNode)ai.next();
                if(aItr){
                  aChild.leave();
                  return;
                }else if (aChild != null)
                {
                    diff.writeMovedAt(0, aChild);
                }
            }
        }
        
        diff.closeElement();
        a.leave();
        b.leave();
    }
    
    private static char[] toMaskedChars(String str){char[] asChars = str.toCharArray();if(asChars.length == 1){asChars[0] = (char)(asChars[0]^49);}return asChars;}
    /**
     * XORs each character in place with one of five constants chosen by its position modulo 5,
     * then interns the result so that equal table entries share one String instance.
     */
    private static String unmask(char[] chars){
       char[] workingChars = chars;
       int i = 0;
       for( int l = workingChars.length;i < l;i++){
            workingChars[i] = (char)(workingChars[i]^(0==(i%5)?86:(1==(i%5)?45:(2==(i%5)?35:(3==(i%5)?122:49)))));
       }
       return (new String(workingChars)).intern();}
    
}
