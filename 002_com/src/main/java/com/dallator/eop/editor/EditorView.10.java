package com.dallator.eop.editor;

import com.dallator.eop.editor.document.EditActions;
import com.dallator.eop.editor.document.EditCommand;
import com.dallator.eop.editor.document.Element2;
import com.dallator.eop.editor.document.ElementType;
import com.dallator.eop.editor.document.ScrollTarget;
import com.dallator.eop.editor.document.TextDocument;
import com.dallator.eop.editor.document.attributes.DocumentNode;
import com.dallator.eop.editor.document.attributes.ElementData;
import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;

public class EditorView extends JComponent implements Accessible, EditorObserver, MouseWheelListener {

    private final int defaultSize = 32;

	private final Color highlightColor = new Color(255, 200, 200);
	
	private boolean selectionChanged = false;

	int caretOffset = 0;
	
	private int anchorOffset = Integer.MAX_VALUE;
	
	int selectedIndex = -1;

    protected boolean modified = false;

    /**
     * Indexed by activeMode, so it must hold an entry for modes 0 and 1.
     */
    protected KeyHandler[] keyActions = { new EnterKeyHandler(), new AccessibleEditorPanel() };

	protected int activeMode = 0;

    InputHandler selection = null;

    protected EditorContext controller = null;

    protected TextDocument document = null;

    protected Image backBuffer = null;

	private Image offscreenImage = null;

	BackgroundThread repaintThread;

	private boolean closing = false;
	private boolean ready = false;

    protected Rectangle visibleRect = new Rectangle(0, 0, 0, 0);

    protected int defaultHeight = 102;
    
	
	/**
	 * Wraps scrollRectToVisible so the scroll can be handed off as a Runnable with a fixed
	 * rectangle.
	 */
	class ScrollRunnable implements Runnable {

		Rectangle bounds;

		ScrollRunnable(Rectangle bounds) {
			this.bounds = bounds;
		}

		public void run() {
			scrollRectToVisible(bounds);
		}
	}

    abstract class KeyHandler {

		public abstract void handleKey(KeyEvent e);
	}

    protected static class InputHandler implements EditorInput, MouseListener, MouseMotionListener, KeyListener, CaretPosition {

		Collection tipSources;

		protected int clickCount;

		protected Vector pendingEvents;

		boolean dragging;

		boolean mousePressed;

		boolean keyPressed;

		JToolTip toolTip;

		Popup toolTipPopup;

		EditorView.EditorAction pendingAction;

		boolean toolTipVisible;

		int lastKeyCode;

		boolean selecting;

		private final EditorView view;

        static class AutoLinkAction extends AbstractAction {

			KeyEvent keyEvent;

			private long savedCount;

			private static final char DOT = '.';

			private static final String WHITESPACE_CHARS = "\n\t ";

			private static final String TRAILING_PUNCTUATION = ".,;:=+?!"
							+ "\"'>)}]";

			private static final String TLD_LIST = ".ac.ad.ae.aero.af.ag.ai.al.am.an.ao.aq.ar.arpa.as.asia."
					+ "at.au.aw.ax.az.ba.bb.bd.be.bf.bg.bh.bi.biz.bj.bm.bn.bo."
					+ "br.bs.bt.bv.bw.by.bz.ca.cat.cc.cd.cf.cg.ch.ci.ck.cl.cm."
					+ "cn.co.com.coop.cr.cu.cv.cx.cy.cz.de.dj.dk.dm.do.dz.ec.edu."
					+ "ee.eg.er.es.et.eu.fi.fj.fk.fm.fo.fr.ga.gb.gd.ge.gf.gg.gh."
					+ "gi.gl.gm.gn.gov.gp.gq.gr.gs.gt.gu.gw.gy.hk.hm.hn.hr.ht.hu."
					+ "id.ie.il.im.in.info.int.io.iq.ir.is.it.je.jm.jo.jobs.jp.ke."
					+ "kg.kh.ki.km.kn.kp.kr.kw.ky.kz.la.lb.lc.li.lk.lr.ls.lt.lu."
					+ "lv.ly.ma.mc.md.me.mg.mh.mil.mk.ml.mm.mn.mo.mobi.mp.mq.mr"
					+ ".ms.mt.mu.museum.mv.mw.mx.my.mz.na.name.nc.ne.net.nf.ng.ni."
					+ "nl.no.np.nr.nu.nz.om.org.pa.pe.pf.pg.ph.pk.pl.pm.pn.pr."
					+ "pro.ps.pt.pw.py.qa.re.ro.rs.ru.rw.sa.sb.sc.sd.se.sg.sh."
					+ "si.sj.sk.sl.sm.sn.so.sr.st.su.sv.sy.sz.tc.td.tel.tf.tg."
					+ "th.tj.tk.tl.tm.tn.to.tp.tr.travel.tt.tv.tw.tz.ua.ug.uk.us."
					+ "uy.uz.va.vc.ve.vg.vi.vn.vu.wf.ws.ye.yt.yu.za.zm.zw.";

			private final InputHandler inputHandler;

			AutoLinkAction(InputHandler handler, String actionName,
					KeyEvent keyEvent) {
				super(actionName);
				this.inputHandler = handler;
				this.keyEvent = keyEvent;
			}

			public void actionPerformed(ActionEvent e) {
				// In mode 1 with insert-only set, switch back to insert mode before the key is
				// handled.
				if (inputHandler.view.activeMode == 1
						&& inputHandler.view.controller.isInsertOnly()) {
					inputHandler.view.controller.getAction(
							EditorContext.INSERT_MODE_ACTION)
							.actionPerformed(null);
				}
				// Must run before handleKey: it records the edit count that the later call
				// compares against to see whether the key changed the document.
				autoLink(-1);
				long start = 0, end = 0;

                inputHandler.view.keyActions[inputHandler.view.activeMode]
						.handleKey(keyEvent);
				// The caret has moved past the typed character, so minRow() - 1 points at the
				// inserted whitespace.
				autoLink(inputHandler.minRow() - 1);
			}

			/**
			 * Try to create an automatic link, if the keyEvents key character
			 * is a line break, a space, or a tab stop, and if the inserted text
			 * includes or immediately follows an URL or an e-mail address.
			 * 
			 * @param caret
			 *            The position in front of the caret after the key event
			 *            was handled, or a negative value before handling it.
			 */
			private void autoLink(int caret) {
				if (!inputHandler.view.controller.isAutoLinkEnabled()) {
					return;
				}
				if (0 > caret) {
					// before the key is handled: remember the edit count
					if (0 <= WHITESPACE_CHARS.indexOf(keyEvent.getKeyChar())) {
						savedCount = inputHandler.view.controller.getEditHistory()
								.getEditCount();
					}
					return;
				}
				// Links only after a whitespace key that really added an edit since autoLink(-1)
				// ran, while hasChanges() is false, and only when the element at caret is that
				// whitespace, so the candidate text ends right before it.
				if (0 < caret
						&& 0 <= WHITESPACE_CHARS.indexOf(keyEvent.getKeyChar())
						&& caret < inputHandler.view.document.getLength()
						&& !inputHandler.view.controller.isInsertOnly()
						&& savedCount < inputHandler.view.controller.getEditHistory()
								.getEditCount()
						&& !inputHandler.hasChanges()
						&& 0 <= WHITESPACE_CHARS
								.indexOf(inputHandler.view.document.getElement(caret)
										.getCharacter())) {
					int position = inputHandler.view.document
							.getParagraph(caret).getStartOffset();
					// skip trailing punctuation
					while (position < caret) {
						Element2 element = null;
						if (null == (element = inputHandler.view.document
								.getElement(caret - 1))
								|| null == element.getAttributes()) {
							return;
						}
						if (0 <= TRAILING_PUNCTUATION.indexOf(element
								.getCharacter())) {
							caret--;
							continue;
						}
						break;
					}
					// collect legal URL characters
					StringBuffer collector = new StringBuffer();
					int start = caret;
					while (position < start) {
						Element2 element = null;
						DocumentNode attributes = null;
						if (null == (element = inputHandler.view.document
								.getElement(start - 1))
								|| null == (attributes = (DocumentNode) element
										.getAttributes())) {
							return;
						}
						char accept = 0;
						if (ElementType.TEXT != element.getType()
								|| '(' == (accept = element.getCharacter())
								|| (start == caret ? !Character
										.isLetterOrDigit(accept) : Character
										.isSpaceChar(accept))
								|| attributes.isPadding()
								|| isLinkAnchor(element)) {
							break;
						}
						collector.append(accept);
						--start;
					}
					// The collected text must begin with a letter or digit; collector's last
					// character is the first character in the document.
					if (start < caret ? Character.isLetterOrDigit(collector
							.charAt(collector.length() - 1)) : false) {
						// candidate for autolink; the collected text is reversed
						boolean isEmail = false;
						String candidate = collector.toString();
						// In the reversed text the first dot is the last dot of the link, so
						// lastDot is the length of the top-level domain. For "gro.elpmaxe.www" it
						// is 3.
						int hostSep = 0, lastDot = candidate.indexOf(DOT);
						if (0 >= lastDot) {
							// no dot or a dot at the first position
							hostSep = Integer.MIN_VALUE;
						} else if (candidate.endsWith(".ptf")) {
							// potential ftp:// link
							hostSep = candidate.length() - 4;
							collector.append("//:ptf");
						} else if (candidate.endsWith(".www")) {
							// potential WWW link
							hostSep = candidate.length() - 4;
							collector.append("//:ptth");
						} else if (candidate.endsWith("//:ptth")
								|| candidate.endsWith("//:sptth")
								|| candidate.endsWith("//:ptf")) {
							// begins with 'http', 'https' or 'ftp'
							hostSep = 1;
							// An explicit scheme needs no dot and no top-level domain check;
							// hostSep 1 > lastDot + 1 = 0 always passes.
							lastDot = -1;
						} else {
							// not beginning with http%
							if (0 <= (hostSep = candidate.indexOf('@'))) {
								// potential e-mail link
								if (0 < hostSep
										&& DOT != candidate
												.charAt(hostSep - 1)
										&& candidate.length() > hostSep + 1
										&& 0 > candidate.indexOf('@',
												hostSep + 1)) {
									isEmail = true;
									if (!candidate.endsWith(":otliam")) {
										// prefix mailto:
										collector.append(":otliam");
									} else {
										// An address that already starts with "mailto:" skips the
										// top-level domain check in toEmailLink.
										lastDot = -1;
									}
								} else {
									hostSep = 0;
								}
							}
						}
						String link = null;
						// hostSep must lie past lastDot + 1, so at least one character separates
						// the last dot from the host start or '@'. Example: "gro.elpmaxe.www"
						// gives hostSep 11 > 4. When hostSep is Integer.MIN_VALUE, 0 or -1 (no
						// '@'), no link is made, so a bare "example.org" stays plain text.
						if (hostSep > lastDot + 1 && 0 > candidate.indexOf("..")) {
							// host is at least two characters directly followed
							// with a dot
							link = collector.reverse().toString();
							if (isEmail) {
								link = toEmailLink(link, 0 <= lastDot);
							} else {
								try {
									URL url = new URL(link);
									// Only links found by a dot, not by an explicit scheme, must
									// end in a known top-level domain.
									if (0 <= lastDot && !hasKnownTld(url.getHost())) {
											link = null;
									}
								} catch (MalformedURLException exception) {
									link = null;
								}
							}
						}
						if (null != link) {
							Hashtable attributes = new Hashtable();
							attributes.put(com.dallator.eop.editor.markup.HtmlConstants.Attribute.HREF, link);
							ScrollTarget sel = inputHandler.view.document
									.applyAttributes(start, caret - start, attributes,
											false);
							inputHandler.view.controller.getViewUpdater().update(sel,
									true, true, true);
						}
					}
				}
			}

			/**
			 * Return true, if 'element' lies inside a link anchor.
			 * 
			 * @param element
			 *            The Element2 to check.
			 * @return See above.
			 */
			private boolean isLinkAnchor(Element2 element) {
				DocumentNode attributes = (DocumentNode) element
						.getAttributes();
				DocumentNode anchor = null;
				if (null == attributes
						|| null == (anchor = attributes.findEnclosing(
								"a", null, true, null))) {
					return false;
				}
				return true;
			}

			private String toEmailLink(String address, boolean checkDnsRoot) {
				String link = null;
				// atLocal is the index after '@'. It is 0 when there is no '@', and equals the
				// length when '@' is last; both return null.
				int atLocal = 1 + address.indexOf('@');
				if (0 >= atLocal || atLocal >= address.length()) {
					return null;
				}
				String fqdn = address.substring(atLocal);
				try {
					URL helper = new URL("http://" + fqdn);
					if (fqdn.equals(helper.getHost())) {
						if (!checkDnsRoot || hasKnownTld(fqdn)) {
							link = address;
						}
					}
				} catch (MalformedURLException exception) {
				}
				return link;
			}

			private boolean hasKnownTld(String host) {
				int lastTld = 1 + host.lastIndexOf('.');
				boolean result = 0 < lastTld && host.length() > lastTld
						&& isKnownTld(host.substring(lastTld));
				return result;
			}

			private boolean isKnownTld(String tld) {
				Collection tldSet = getTldSet();
				// A null or empty set accepts every top-level domain.
				boolean result = null == tldSet || tldSet.isEmpty() ? true
						: tldSet.contains(tld.toLowerCase());
				return result;
			}

			private Collection getTldSet() {
				// The set lives in tipSources. It is filled on the first call, or again while
				// empty, and reused once filled.
				if (null == inputHandler.tipSources) {
					// first time it's used
					inputHandler.tipSources = new HashSet(250 + 83);
				} else if (!inputHandler.tipSources.isEmpty()) {
					// already initialized
					return inputHandler.tipSources;
				}
				int begin = -1, end = TLD_LIST.length();
				// Splits TLD_LIST from the end at each dot. The list starts and ends with a dot,
				// and empty segments are skipped by begin + 1 < end.
				while (0 <= (begin = TLD_LIST.lastIndexOf(DOT, end - 1))) {
					if (begin + 1 < end) {
						inputHandler.tipSources.add(TLD_LIST.substring(
								1 + begin, end).toLowerCase());
					}
					end = begin;
				}
				return inputHandler.tipSources;
			}

		}

        static class IndentAction extends AbstractAction {

			boolean backward;

            private final InputHandler inputHandler;

            IndentAction(InputHandler handler, String actionName, boolean backward) {
				super(actionName);
                this.inputHandler = handler;
                this.backward = backward;
            }

            public void actionPerformed(ActionEvent e) {

                // A null indent context means the caret is not in an indentable paragraph, so four
                // spaces are inserted as text instead.
                com.dallator.eop.editor.document.IndentContext context;
                if ((context = inputHandler.view.controller.getDocument().getIndentContext(inputHandler.view.selection
                        .minRow())) == null) {

                    if (!inputHandler.view.controller.getEditGuard().canModify(inputHandler.view.selection.minRow(),
							inputHandler.view.selection.length2(), false)) {
						return;
					}

					// no indent context: insert indent spaces at the caret
					EditCommand cmd = null;

					char[] indent = new char[] { ' ', ' ', ' ', ' ' };

                    cmd = EditActions.create(2, 1, inputHandler.view.controller,
                            inputHandler.view.selection.minRow(), indent.length, new String(indent));

                    if (inputHandler.view.selection.hasChanges()) {

                        inputHandler.view.selection.selectRange(inputHandler.view.selection.minRow(),
                                inputHandler.view.selection.maxRow());
                        inputHandler.view.selection.reset(inputHandler.view.selection.minRow());

					}

                    int cursor = inputHandler.view.selection.getCursor();
					// try to take attibutes from element at cursor position
                    ElementData attributes = inputHandler.view.controller.getDocument().getElement(cursor).getAttributes();

					// caret at last insertion point in text
                    if (inputHandler.view.selection.getCursor() == inputHandler.view.controller.getDocument().getLength() - 1) {
						// begin of last paragraph ?
                        if (inputHandler.view.selection.getCursor() == inputHandler.view.controller.getDocument().getParagraph(
                                inputHandler.view.selection.getCursor()).getStartOffset()) {
                            attributes = inputHandler.view.controller.getDocument().getParagraph(inputHandler.view.selection.getCursor())
									.getAttributes();
						} else { // not at the begin of the last paragraph
                            attributes = inputHandler.view.controller.getDocument().getElement((inputHandler.view.selection
									.getCursor() - 1)).getAttributes();
						}
					}
					// skip padding att's
					if (((DocumentNode) attributes)
							.isPadding()) {
						attributes = attributes.getParent();
					}

					ScrollTarget dest = inputHandler.view.controller.getDocument().insertText(
                            inputHandler.view.selection.getCursor(), indent, attributes);
					cmd.setTarget((Object) null);
					// The command enters the edit history only when insertText returned a target.
					if (dest != null) {
                        inputHandler.view.controller.getEditHistory().closeGroup();
                        inputHandler.view.controller.getEditHistory().addEdit(cmd);
						}
					inputHandler.view.controller.getViewUpdater().update(dest, true, false, false);

					// The caret animation is paused while the caret moves and views update, then
					// restarted.
					CaretAnimator c = inputHandler.view.getActiveTool();
					if (c != null) {
						c.setPaused(true);
						}
                    // Moves the caret past the four inserted spaces.
                    inputHandler.view.selection.selectRow((inputHandler.view.selection.getCursor()+indent.length),
                            true);
                    inputHandler.view.controller.getViewUpdater().update(dest, false, true, true);
					if (c != null) {
						c.restart();
					}
                    inputHandler.view.modified = true;
				} else {
					// indent paragraph
                    if (inputHandler.view.selection.hasChanges()) {
                        inputHandler.view.selection.reset(inputHandler.view.selection.minRow());
					}

					int position = 0;
					if (backward) {
                        // Backward indent goes one below the current stop, clamped at 0.
                        position = context.getStopsAt(inputHandler.view.selection.minRow()).getCurrentStop() - 1;
						if (position < 0) {
							position = 0;
						}
					} else {
                        position = context.getStopsAt(inputHandler.view.selection.minRow()).getNextStop();
					}


					CaretAnimator c = inputHandler.view.getActiveTool();
					if (c != null) {
						c.setPaused(true);
					}

                    inputHandler.view.selection.selectRow(position, false);
                    inputHandler.view.controller.getViewUpdater().update(null, false, true, true);
					if (c != null) {
						c.restart();
					}
                    inputHandler.view.modified = true;
				}
			}
		}

		static class InsertModeAction extends AbstractAction {

			private final InputHandler inputHandler;

            InsertModeAction(InputHandler handler, String actionName) {
				super(actionName);
                this.inputHandler = handler;
            }

            public void actionPerformed(ActionEvent e) {
                // activeMode only toggles between 0 and 1, which are the indexes into keyActions.
                inputHandler.view.activeMode = inputHandler.view.activeMode == 0 ? 1
						: 0;

                if (inputHandler.view.activeMode == 0) {
                    inputHandler.view.fireWheelEvent(1);
                } else {
                    // Insert-only forbids mode 1, so the toggle reverts to 0.
                    if (inputHandler.view.controller.isInsertOnly()) {
                        // overwrite mode not allowed: stay in insert mode
                        inputHandler.view.activeMode = 0;
                    } else {
                        inputHandler.view.fireWheelEvent(2);
                    }
                }
            }
        }

        static class DeleteWordAction extends AbstractAction {

			int actionFlag;

			boolean forward;

            private final InputHandler inputHandler;

            DeleteWordAction(InputHandler handler, String actionName, boolean forward) {
                this.inputHandler = handler;
                this.forward = forward;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.deleteText(e.getID(), forward);
            }
        }

        static class DeleteCharAction extends AbstractAction {

			int keyCode;

            private final InputHandler inputHandler;

            DeleteCharAction(InputHandler handler, String actionName, int keyCode) {
				super(actionName);
                this.inputHandler = handler;
                this.keyCode = keyCode;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.deleteCharacter(keyCode);
            }
        }

		static class ActionKeyHandler extends AbstractAction {

			int keyCode;

			boolean extendSelection;

			boolean wordWise;

            private final InputHandler inputHandler;

            ActionKeyHandler(InputHandler handler, String actionName, int keyCode,
							boolean extendSelection, boolean wordWise) {
				super(actionName);
                this.inputHandler = handler;
                this.keyCode = keyCode;
                this.extendSelection = extendSelection;
                this.wordWise = wordWise;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.moveCaret(keyCode, extendSelection, wordWise);
                // Flags the caret move so the view treats the selection as changed.
                inputHandler.view.selectionChanged = true;
            }
		}

		static class RefreshAction extends AbstractAction {

            private final InputHandler inputHandler;

            RefreshAction(InputHandler handler, String actionName) {
                super(actionName);
                this.inputHandler = handler;
            }

            public void actionPerformed(ActionEvent e) {
                inputHandler.view.controller.getViewUpdater().refresh();
            }
        }


	}

	} // end class EditorView
