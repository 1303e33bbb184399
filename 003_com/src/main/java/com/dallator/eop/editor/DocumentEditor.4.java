package com.dallator.eop.editor;

import com.dallator.eop.editor.document.UndoHistory;
import com.dallator.eop.editor.document.AttributeSet2;
import com.dallator.eop.editor.document.EditOps;
import com.dallator.eop.editor.document.DocumentContext;
import com.dallator.eop.editor.document.Selectable;
import com.dallator.eop.editor.document.EditSurface;
import com.dallator.eop.editor.document.CharacterNode;
import com.dallator.eop.editor.document.NodeKind;
import com.dallator.eop.editor.document.ItemGroup;
import com.dallator.eop.editor.document.HtmlDocument;
import com.dallator.eop.editor.document.nodes.Element2;
import com.dallator.eop.editor.document.nodes.TreeNode2;
import com.dallator.eop.editor.markup.AttributeWriter;
import com.dallator.eop.editor.util.Finder;
import com.external.tree.WinterTreeEngine;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Editing operations over the document model, its view and the undo history. Requests and results
 * are passed as Hashtables: "selection" is a Point whose x is the start offset and y the length,
 * and the other keys are "elementName", "attributes", "acronymText" and "remove-element".
 */
public class DocumentEditor
{
      ImageCache document;
      EditorView selectionController;
      EditorModel selection;
      DocumentContext model;
      private Finder activeView = null;
      private String text = "";
      SpellCheckThread attributes;
      WinterTreeEngine handler;
      private String lastInput;
      private String[] defaultAttributes = { "", "" };
      private static final boolean debug = false;
      private String highlightColor = "red";
     
     public void updateElement(Hashtable attrs)
          {
           Point sel = (Point)attrs.get("selection");
           String elementName;
           Hashtable addAttributes;
           // Nothing changes unless the request names an element and its selection still equals
           // the span selection found now at that place.
           if (null != sel && null != (elementName = (String)attrs.get("elementName"))
                   && null != (addAttributes = getSpanSelection(sel.x, sel.y))
                   && sel.equals(addAttributes.get("selection"))) {
                 Element2 elem = (Element2)addAttributes.get("attributes");
                 ItemGroup group = null;
                 Map attributes = (Hashtable)attrs.get("attributes");
                 Boolean arg = (Boolean) attrs.get("remove-element");
                 if (elem == null) {
                       String lang = (String) attributes.get("lang");
                       // An empty lang gives an empty attribute string for setSpanAttribute.
                       String langAttributes = (lang.length() > 0) ?
                                       "lang=\"" + lang + "\"" : "";
                       setSpanAttribute(getSelectionRange().getOffset(), getSelectionRange().getAnchor(), langAttributes, true);
                 } else if (null != attributes && attributes.size() != 0 &&
                             (arg == null || arg != true)) {
                      // The undo command is added with the element before its attributes are
                      // cleared.
                      document.getUndoHistory().getEditGroup().addEdit(
                            EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                      AttributeSet2 elemAttributes = elem.getAttributes();
                      // The old style is read before clear drops it, and updateElementStyle gets
                      // that old value.
                      String key = elemAttributes.getAttribute("style");
                      AttributeSet2.clear(elemAttributes);
                      for (Iterator e = ((Map)attrs.get("attributes")).entrySet().iterator();
                          e.hasNext(); ) {
                          Map.Entry entry = (Map.Entry)e.next();
                          elemAttributes.setAttribute((String)entry.getKey(), (String)entry.getValue());
                      }
                      updateElementStyle(elem, key);
                      repaintAndScroll();
                 } else {
                       // Otherwise only the lang attribute is removed, and the element stays.
                       AttributeSet2 elemAttributes = elem.getAttributes();
                       String key = elemAttributes.getAttribute("style");
                       document.getUndoHistory().getEditGroup().addEdit(
                             EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                       elemAttributes.removeAttribute("lang");
                       updateElementStyle(elem, key);
                       repaintAndScroll();
                    }
                  if (group != null) {
                      handleChange(group, -1, null);
                 }
              }
          }

    public Hashtable getElementData(int pos, int length) {
        Hashtable select = getSpanSelection(pos, length);
        if (null == select) {
            return null;
        }
        // Only TEXT and LINK_TEXT nodes in the range add to acronymText.
        Point sel = (Point) select.get("selection");
        if (0 < sel.y) {
            StringBuffer text = new StringBuffer(sel.y);
            for (int i = 0; sel.y > i; i += 1) {
                CharacterNode temp = model.getNode(i + sel.x);
                NodeKind kind = temp.getKind();
                if ((kind == NodeKind.TEXT) ||
                        (kind == NodeKind.LINK_TEXT)) {
                    text.append(temp.getText());
                }
            }
            select.put("acronymText", text.toString());
        }
        // The live element is swapped for a copy of its attribute map, empty when it has none, so
        // changing the returned table leaves the document as it is.
        Element2 elem = (Element2) select.remove("attributes");
        if (null != elem) {
            Map attributes = elem.getAttributes().getMap();
            select.put("attributes", (null == attributes) ? new Hashtable() :
                    new Hashtable(attributes));
            select.put("elementName", elem.getName());
        }
        return select;
    }

    public Hashtable getBlockquoteData(int pos, int length)
          {
           Hashtable select = getBlockquoteSelection(pos, length);
           if (null == select) {
                 return null;
              }
           // Unlike getElementData, a range with no element gives null.
           Element2 elem = (Element2) select.remove("attributes");
           if (null != elem) {
                 Map attributes = elem.getAttributes().getMap();
                 select.put("attributes", (null == attributes) ? new Hashtable() :
                         new Hashtable(attributes));
                 select.put("elementName", elem.getName());
                 return select;
              }
           return null;
          }

     public Hashtable findElement(String elementName, int pos, int length)
          {
           // Nothing is looked up while tracking, and callers get null as for no match.
           if (isTracking()) {
                 return null;
              }
           Hashtable rtn = null;
           try {
                 com.dallator.eop.editor.document.nodes.Element2 elem = null;
                 String elementName1 = null;
                 // without an element name, acronym and then abbr are looked up
                 if (null == elementName) {
                       elementName = "acronym";
                       elementName1 = "abbr";
                    }
                 while (null != elementName) {
                       // A caret (length 0 or less) searches the two characters pos - 1 and pos,
                       // so an element touching the caret on either side is found.
                       int found = (0 < length)
                                   ? com.dallator.eop.editor.document.DocumentUtils.findElementAt(elementName, pos, length, model)
                                   : com.dallator.eop.editor.document.DocumentUtils.findElementAt(elementName, pos - 1, 2, model);
                       if (found >= model.getStartOffset()) {
                             com.dallator.eop.editor.document.CharacterNode chRef = model.getNode(found);
                             Element2 parent = (Element2)chRef.getParent();
                             elem = parent.findAncestor(elementName, null, true, null);
                             // With only a caret, an inline element that directly holds the hit
                             // character, where the caret sits on its edge and not on a boundary,
                             // is passed over for the nearest outer element of the same name.
                             // Without one the match is dropped. Which edge counts depends on
                             // whether the hit was at pos or at pos - 1 and on isAtStart. An empty
                             // element is passed over when the hit is at pos - 1.
                             if (elem.isInline() &&
                                   0 >= length &&
                                   elem == parent &&
                                   chRef instanceof EditSurface &&
                                   !isBoundary(found) &&
                                   ((found == pos) ? ((EditSurface)chRef).isAtStart() :
                                         (!((EditSurface)chRef).isAtStart() || elem.isEmpty())) &&
                                   null == (elem = elem.findAncestor(elementName, null,
                                         false, null))) {
                                 found = Integer.MIN_VALUE;
                              }
                          }
                       // A match widens pos and length to the whole element and ends the loop. No
                       // match moves on to the fallback name, and after that the loop ends with
                       // elem null.
                       if (null != elem) {
                             pos = com.dallator.eop.editor.document.DocumentUtils.findPreviousOffset(elem, found, model);
                             length = com.dallator.eop.editor.document.DocumentUtils.findNextOffset(elem, found, model) -
                                         pos;
                             elementName = null;
                          } else {
                             elementName = elementName1;
                             elementName1 = null;
                          }
                    }

                 // A result comes only for a range that starts inside the document, ends before
                 // the end of the block holding pos, and passes canInsertAt.
                 if (0 <= length && model.getStartOffset() <= pos
                       && length + pos < model.getBlock(pos).getEnd() && canInsertAt(pos, length)) {
                       // a new element may not cross the boundary of an inline element
                       checkLink: {
                             TreeNode2 parent1;
                             TreeNode2 parent2;
                             // For a new element over a selection, common ancestors are taken at
                             // the start edge (elem2) and the end edge (parent1). The body element
                             // stands in at the document start or end. Walking each edge up to
                             // their shared ancestor parent2 must meet no inline element, or
                             // length becomes -1 and nothing is returned.
                             if (null == elem && 0 < length) {
                                   String bodyTag = com.dallator.eop.editor.document.HtmlTags.BODY;
                                   TreeNode2 parent = null;
                                   TreeNode2 child = model.getNode(pos).getParent();
                                   TreeNode2 elem2;
                                   if (pos > model.getStartOffset()) {
                                         elem2 = child.getCommonAncestor(model.getNode(pos - 1).getParent());
                                      } else {
                                         parent = elem2 = ((Element2)child).findAncestor(bodyTag, null, true, null);
                                      }
                                   child = model.getNode(pos + length - 1).getParent();
                                   if (pos + length < model.getLength()) {
                                         parent1 = child.getCommonAncestor(model.getNode(pos + length).getParent());
                                      } else {
                                         parent1 = (null != parent) ? parent : ((Element2)child).findAncestor(bodyTag, null, true, null);
                                      }
                                   if (null != (parent2 = parent1.getCommonAncestor(elem2))) {
                                         com.dallator.eop.editor.document.nodes.Element2 elem1 = (Element2)elem2;
                                         // The outer loop runs twice, first from elem2 and then
                                         // from parent1. Setting i to -1 ends it at once after an
                                         // inline hit.
                                         int i = 2;
                                         while (0 < i--) {
                                               while (elem1 != parent2) {
                                                     if (elem1.isInline()) {
                                                           i = -1;
                                                           length = -1;
                                                           break;
                                                        }
                                                     elem1 = (Element2)elem1.getParent();
                                                  }
                                               elem1 = (Element2)parent1;
                                            }
                                         break checkLink;
                                      }
                                   // Edges without a common ancestor also give no result.
                                   length = -1;
                                }
                          }
                       if (0 <= length) {
                             rtn = new Hashtable();
                             rtn.put("selection", new Point(pos, length));
                             if (null != elem) {
                                   rtn.put("attributes", elem);
                                }
                          }
                    }
              } catch (Exception ex) {
              }
           // Exceptions during the lookup are swallowed, and rtn is returned as it stands, null
           // unless the final step was reached.
           return rtn;
          }

    public Hashtable getAcronymData(int pos, int length) {
        // A null name looks for acronym first, then abbr.
        Hashtable select = findElement(null, pos, length);
        if (null == select) {
            return null;
        }
        Point sel = (Point) select.get("selection");
        if (0 < sel.y) {
            StringBuffer text = new StringBuffer(sel.y);
            for (int i = 0; sel.y > i; i += 1) {
                CharacterNode temp = model.getNode(i + sel.x);
                NodeKind kind = temp.getKind();
                if ((kind == NodeKind.TEXT) ||
                        (kind == NodeKind.LINK_TEXT)) {
                    text.append(temp.getText());
                }
            }
            select.put("acronymText", text.toString());
        }
        Element2 elem = (Element2) select.remove("attributes");
        if (null != elem) {
            Map attributes = elem.getAttributes().getMap();
            select.put("attributes", (null == attributes) ? new Hashtable() :
                    new Hashtable(attributes));
            select.put("elementName", elem.getName());
        }
        return select;
    }

    public void updateAcronym(Hashtable attrs) {
        updateInlineElement(attrs);
    }

    public Hashtable getQuoteData(int pos, int length) {
        Hashtable select = findElement("q", pos, length);
        if (null == select) {
            return null;
        }
        Point sel = (Point) select.get("selection");
        if (0 < sel.y) {
            StringBuffer text = new StringBuffer(sel.y);
            for (int i = 0; sel.y > i; i += 1) {
                CharacterNode temp = model.getNode(i + sel.x);
                NodeKind kind = temp.getKind();
                if ((kind == NodeKind.TEXT) ||
                        (kind == NodeKind.LINK_TEXT)) {
                    text.append(temp.getText());
                }
            }
            select.put("acronymText", text.toString());
        }
        Element2 elem = (Element2) select.remove("attributes");
        if (null != elem) {
            Map attributes = elem.getAttributes().getMap();
            select.put("attributes", (null == attributes) ? new Hashtable() :
                    new Hashtable(attributes));
            select.put("elementName", elem.getName());
            return select;
        }
        // A range without a q element gives null.
        return null;
    }

     public void updateBlockquote(Hashtable attrs)
          {
           Point sel = (Point)attrs.get("selection");
           String elementName;
           Hashtable current;
           Element2 elem;
           // The current element must have the requested name, or there must be none.
           if (null != sel && null != (elementName = (String)attrs.get("elementName"))
                   && null != (current = getBlockquoteSelection(sel.x, sel.y))
                   && sel.equals(current.get("selection"))
                   && (null == (elem = (Element2)current.get("attributes"))
                           || elementName.equals(elem.getName()))) {
                 ItemGroup group = null;
                 Map attributes = (Hashtable)attrs.get("attributes");
                 Boolean arg = (Boolean) attrs.get("remove-element");
                 if (null != attributes && attributes.size() != 0 &&
                             (arg == null || arg != true)) {
                      document.getUndoHistory().getEditGroup().addEdit(
                            EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                      AttributeSet2 elemAttributes = elem.getAttributes();
                      String key = elemAttributes.getAttribute("style");
                      AttributeSet2.clear(elemAttributes);
                      for (Iterator e = ((Map)attrs.get("attributes")).entrySet().iterator();
                          e.hasNext(); ) {
                          Map.Entry entry = (Map.Entry)e.next();
                          elemAttributes.setAttribute((String)entry.getKey(), (String)entry.getValue());
                      }
                      updateElementStyle(elem, key);
                      repaintAndScroll();
                 } else {
                      // Empty attributes, or a remove-element flag of true, remove the blockquote.
                      removeBlockquote(sel.x, sel.y);
                 }
                 if (group != null) {
                      handleChange(group, -1, null);
                 }
              }
          }

     public void updateInlineElement(Hashtable attrs)
          {
           Point sel = (Point)attrs.get("selection");
           String elementName;
           Hashtable current;
           Element2 elem;
           if (null != sel && null != (elementName = (String)attrs.get("elementName"))
                   && null != (current = findElement(elementName, sel.x, sel.y))
                   && sel.equals(current.get("selection"))
                   && (null == (elem = (Element2)current.get("attributes"))
                           || elementName.equals(elem.getName()))) {
                 ItemGroup group = null;
                 Hashtable attributes;
                 String content;
                 // An insert or update needs both attributes and a non-empty acronymText.
                 if (null != (attributes = (Hashtable)attrs.get("attributes"))
                         && null != (content = (String)attrs.get("acronymText")) && 0 < content.length()) {
                       // With only a caret, the element and its text are inserted as markup. For
                       // elementName "abbr" and text "WHO" this is "<abbr", the written
                       // attributes, then ">WHO</abbr>". Insert failures are ignored.
                       if (0 >= sel.y) {
                             // nothing selected: insert the element together with its text
                             StringBuffer buffer = new StringBuffer("<");
                             buffer.append(elementName);
                             AttributeWriter.writeAttributes(attributes, buffer, true, document);
                             buffer.append('>').append(content).append("</").append(elementName).append('>');
                             try {
                                   insertMarkup(sel.x, 0, buffer.toString(), true);
                                } catch (Exception ex) {
                                }
                          } else if (null == elem) {
                             // A selection with no element yet is wrapped in a new one. The
                             // written attributes are trimmed, or null when the writer returns
                             // none.
                             StringBuffer buffer = AttributeWriter.writeAttributes(attributes, null, true, document);
                             wrapSelection(sel.x, sel.y, elementName, "false",
                                     null == buffer ? null : buffer.toString().trim());
                          } else {
                             document.getUndoHistory().getEditGroup().addEdit(
                                   EditOps.createCommand(19, 1, document, sel.x, sel.y, elem));
                             AttributeSet2 elemAttributes = elem.getAttributes();
                             String key = elemAttributes.getAttribute("style");
                             AttributeSet2.clear(elemAttributes);
                             for (Iterator e = ((Map)attrs.get("attributes")).entrySet().iterator();
                                 e.hasNext(); ) {
                                 Map.Entry entry = (Map.Entry)e.next();
                                 elemAttributes.setAttribute((String)entry.getKey(), (String)entry.getValue());
                             }
                             updateElementStyle(elem, key);
                             repaintAndScroll();
                          }
                    } else if (null != elem && elem.isInline()) {
                       // Without attributes or text, an existing inline element is removed at the
                       // selection start.
                       removeElementAt(sel.x, 1, true);
                    }
                 if (group != null) {
                      handleChange(group, -1, null);
                 }
              }
          }

    public HtmlDocument.EditMode getEditMode()
          {
           return model.getEditMode();
          }

    public void setDocumentOption(boolean option)
          {
           ((HtmlDocument) model).setOption(option);
          }

     private void undoEdits(boolean update)
          {
           EditorModel selection = document.getEditorModel();
           UndoHistory history = document.getUndoHistory();
           if (history.canUndo()) {
                 document.setRepaintEnabled(false);
                 if (selection.hasSelection()) {
                       selection.select(selection.getSelectionStart(),
                             selection.getSelectionEnd(), false);
                       selection.setAnchor(selection.getSelectionStart());
                    } 
                 // The undo entry is a chain of commands linked by getNext and getPrevious. The
                 // walk finds the last one, so the chain is undone in reverse order.
                 Selectable command = history.getUndoEdit();
                 Selectable tmp = null;
                 for (; null != command; command = command.getNext()) {
                       tmp = command;
                    }
                  Selectable comp;
                  for (comp = tmp;
                      null != comp; comp = tmp) {
                       tmp = comp.getPrevious();
                       // Only the head of the chain, which runs last, gets the final update, and
                       // only when the caller asked for it.
                       boolean upd = update && null == tmp;
                       ItemGroup group = comp.perform(true);
                       int curpos;
                       // With a change group the view is updated twice: once before the caret
                       // moves, and once afterwards with the scroll control locked. The caret is
                       // scrolled into view only after the unlock.
                       if (group != null) {
                             // group to be undone to current dm
                             document.getView().update(group, true,
                                    false, false);
                             if (comp instanceof EditOps.DivCommand &&
                                 comp.getType() == 1) {
                                 // A DivCommand of type 1 leaves the caret one past its offset.
                                 selection.setCaret(comp.getOffset() + 1);
                              } else {
                                 selection.setCaret(comp.getOffset());
                              }
                             ScrollControl scCtrl = selectionController.getScrollControl();
                             if (scCtrl != null) {
                                 scCtrl.setLocked(true);
                              }
                             document.getView().update(group, false, 
                                        true, upd);
                             if (scCtrl != null) {
                                 scCtrl.unlock();
                              }
                             selection.scrollToCaret();
                          } else {
                             // Without a group the caret goes to the end of the undone range,
                             // clamped to the last position. Offset 10 and length 5 in a 12-long
                             // model give 11. In an empty model curpos is -1 and the caret stays
                             // put.
                             curpos = comp.getOffset() + comp.getLength();
                             if (curpos < model.getLength()) {
                                 ;
                              } else {
                                 curpos = model.getLength() - 1;
                              }
                             if (0 <= curpos) {
                                 if (comp instanceof EditOps.DivCommand &&
                                     comp.getType() == 1) {

                                     selection.setCaret(curpos - 1);
                                  } else {
                                     selection.setCaret(curpos);
                                  }
                              }
                             ScrollControl scCtrl = selectionController.getScrollControl();
                             if (scCtrl != null) {
                                 scCtrl.setLocked(true);
                              }
                             document.getView().update(group, false, 
                                        true, upd);
                             if (scCtrl != null) {
                                 scCtrl.unlock();
                              }
                              selection.scrollToCaret();
                             document.getView().update((ItemGroup)null, false, 
                                              true, true);
                          }
                    }
                 document.setRepaintEnabled(true);
              } 
          }



   /**
    * Every call but the last passes false, so the final view update happens once. A steps value of
    * 0 or less still runs one undoEdits(true).
    */
   public void undo(int steps)
        {
                if (steps == 1) {
                    undoEdits(true);
                 } else {
                    for (int i = 0; i < steps - 1; ++i) {
                             undoEdits(false);
                          }
                    undoEdits(true);
                 }
        }

     private void redoEdits(boolean update)
          {
           EditorModel selection = document.getEditorModel();
           UndoHistory history = document.getUndoHistory();
           if (history.canRedo()) {
                 document.setRepaintEnabled(false);
                 if (selection.hasSelection()) {
                       selection.select(
                           selection.getSelectionStart(),
                           selection.getSelectionEnd(), false);
                       selection.setAnchor(selection.getSelectionStart());
                    }
                 Selectable comp = history.getRedoEdit();
                 Selectable tmp;
                 // For redo the chain is walked back to its first command and replayed forward.
                 // Only the last command, with no getNext, gets the final update.
                 for (tmp = null; null != comp; comp = comp.getPrevious()) {
                       tmp = comp;
                    }
                 Selectable command;
                 for (command = tmp; null != command; command = comp) {
                       comp = command.getNext();
                       boolean upd = update && null == comp;
                       ItemGroup group = command.perform(false);
                       int curpos;
                       if (group != null) {
                           document.getView().update(group, true, 
                                              true, false);
                           // Div, row and table commands put the caret at their offset.
                           if (command instanceof EditOps.DivCommand ||
                               command instanceof EditOps.RowCommand ||
                               command instanceof EditOps.TableEditCommand) {
                               selection.setCaret(command.getOffset());
                            } else {
                               // Range-select and list commands keep the caret at their offset;
                               // others move it to the end of their range. The end is clamped:
                               // offset 8 and length 6 in a 10-long model give 9.
                               curpos = (!(command
                                        instanceof EditOps.RangeSelectCommand) &&
                                      !(command
                                        instanceof EditOps.ListCommand)) 
                                                 ? 
                                                     command.getLength() : 0;
                               curpos = (command.getOffset() + curpos < model.getLength()) ? curpos : (model.getLength() - command.getOffset() - 1);
                               selection.setCaret(command.getOffset() + curpos);
                            }
                           selection.scrollToCaret();
                           if (upd) {
                               ScrollControl scCtrl = selectionController.getScrollControl();
                               if (scCtrl != null) {
                                   scCtrl.setLocked(true);
                                 }
                               selectionController.update(group, false, 
                                              true, true);
                               if (scCtrl != null) {
                                   scCtrl.unlock();
                                 }
                            }
                        } else {
                           document.getView().update((ItemGroup)null, false, 
                                              true, true);
                           curpos = command.getOffset() + command.getLength();
                           if (curpos < model.getLength()) {
                               ;
                            } else {
                              curpos = model.getLength() - 1;
                             }
                           if (0 <= curpos) {
                               if (command instanceof EditOps.DivCommand &&
                                   command.getType() == 1) {
                                   selection.setCaret(curpos - 1);
                                } else {
                                  selection.setCaret(curpos);
                                 }
                               selection.scrollToCaret();
                            }
                           // The selection controller is updated only for the last command of the
                           // final call.
                           if (upd) {
                               ScrollControl scCtrl = selectionController.getScrollControl();
                               if (scCtrl != null) {
                                   scCtrl.lock();
                                }
                               selectionController.update(group, false,
                                              true, true);
                               if (scCtrl != null) {
                                   scCtrl.unlock();
                                }
                            }
                        }
                    }
                 document.setRepaintEnabled(true);
              }
          }

            /**
             * As with undo, a steps value of 0 or less still redoes once.
             */
            public void redo(int steps) {
                if (steps == 1) {
                    redoEdits(true);
                 } else {
                    for (int i = 0; i < steps - 1; i += 1) {
                             redoEdits(false);
                    }
                    redoEdits(true);
               }
            }

     public void applyStyle(int pos, int length, String styleSheetName)
          {
           handleChange(model.applyStyle(pos, length, styleSheetName), -1, null);
           selectionController.refreshStyles();
           fireEvent("ONCURRENTSTYLEMODIFIED");
          }

     public void applyClass(String className)
          {
           // Applying a class needs a selection; without one this throws.
           if (!getSelectionRange().hasSelection()) {
                 throw new RuntimeException();
              }
           int pos = getSelectionRange().getOffset();
           int anchor = getSelectionRange().getAnchor();
           String styleSheet = null;
           String styleSheetName = className;
           // A class name may carry a style sheet prefix: "main.note" gives sheet "main" and class
           // "note". The sheet ends at the last dot and the class starts after the first, so
           // "a.b.c" gives "a.b" and "b.c".
           if (styleSheetName != null &&
               styleSheetName.lastIndexOf(".") != -1) {
                 styleSheet = styleSheetName.substring(0, className.lastIndexOf("."));
                 styleSheetName = styleSheetName.substring(className.indexOf(".") + 1);
              }
           com.dallator.eop.editor.document.Span[] spans = model.getSpans(pos, anchor);
           // A lone span that does not match the selection exactly gets a class attribute when
           // there is no sheet or the sheet is "*". Any other sheet goes through applyStyle with
           // the full name.
           if (spans.length == 1 &&
               (spans[0].getStart() != pos || spans[0].getEnd() != anchor)) {
                 if (className != null && (styleSheet == null || styleSheet.equalsIgnoreCase("*"))) {
                       setSpanAttribute(pos, anchor, "class=\"" + styleSheetName + "\"", true);
                    } else {
                       applyStyle(pos, anchor, className);
                    }
              } else {
                 // Several spans, or one that matches exactly, are changed one by one inside a
                 // single undo group. Grouping is switched off again only if this method switched
                 // it on.
                 UndoHistory history = document.getUndoHistory();
                 boolean bUndos = history.isGrouping();
                 if (!bUndos) {
                       history.setGrouping(true);
                    }
                 int i;
                 com.dallator.eop.editor.document.ItemGroup group = null;
                 String style = (null != className)
                             ? className.substring(className.indexOf(".") + 1) : className;
                 for (i = 0; i < spans.length; i += 1) {
                       // Element spans get a class attribute from start to end - 1, with the sheet
                       // prefix dropped. Other spans pass the full name to the document's
                       // applyClass.
                       if (com.dallator.eop.editor.document.DocumentUtils.isElementSpan(spans[i]) && style != null) {
                             setSpanAttribute(spans[i].getStart(), spans[i].getEnd() - 1,
                                         "class=\"" + style + "\"", true);
                          } else {
                             ((HtmlDocument) model).applyClass(spans[i].getStart(), spans[i].getEnd(), className);
                          }
                    }
                 if (!bUndos) {
                       history.setGrouping(false);
                    }
                 // One change group over the whole selection refreshes all spans together.
                 group = new ItemGroup(pos, anchor, spans, ItemGroup.INTERMEDIATE);
                 handleChange(group, -1, null);
                 fireEvent("ONCURRENTSTYLEMODIFIED");
              }
          }

    public void insertLineBreak(boolean breakPara)
          {
           // breakPara types '\r'; otherwise '\n' is typed.
           EditorView2Holder.typeCharacter((breakPara) ? '\r' : '\n', false, true, document);
          }

     public void deleteRange(int pos, int endpos)
          {
           // With a selection over a range that is not editable, nothing is deleted and no undo
           // entry is added.
           if (document.getEditorModel().hasSelection() &&
               !model.isEditable(pos, pos + endpos)) {
                 return; 
              }
           ItemGroup group = null;
           // The undo command is recorded before anything is deleted.
           Selectable undoop = EditOps.createCommand(13, 1, document, pos, endpos, null);
           UndoHistory history = document.getUndoHistory();
           history.addEdit(undoop);
           com.dallator.eop.editor.document.ItemGroup source = null;
           if (document.getEditorModel().hasSelection()) {
                 source = model.deleteSelection(pos, endpos);
                 selection.setAnchor(pos);
                 selectionController.update(source, true, false, false);
                 selectionController.repaint(source, false);
              }
           int length = 0;
           // Deleting the selection may shift the content, so pos moves back by the reported
           // shift: pos 20 with a shift of 3 deletes at 17.
           pos = (source == null || null == source.getShift()) ? pos : pos - ((Integer) source.getShift()).intValue();
           group = model.deleteAt(pos);
           undoop.setData(null);
           selectionController.update(group, true, false, false);
           ScrollControl scCtrl = selectionController.getScrollControl();
           if (scCtrl != null) {
                 scCtrl.setLocked(true);
              }
           // The caret lands at pos, or past the group's length when deleteAt returned a group.
           if (group == null) {
                 selection.setCaret(pos);
              } else {
                 selection.setCaret(pos + group.getLength());
              }
           selectionController.repaint(group, false);
           if (scCtrl != null) {
                 scCtrl.unlock();
              }
          }
            
}
