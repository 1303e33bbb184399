package com.dallator.eop.bean;

import com.dallator.eop.bean.core.EditorBean;
import com.dallator.eop.bean.custom.CustomBean;
import com.dallator.eop.editor.ActionHandler;
import com.dallator.eop.editor.CaretPosition;
import com.dallator.eop.editor.DialogListener;
import com.dallator.eop.editor.EditorCallback;
import com.dallator.eop.editor.PropertyProvider;
import com.dallator.eop.editor.document.ElementType;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class EditorActionHandler implements ActionHandler, MouseListener,
										MouseMotionListener, KeyListener,
										PropertyProvider, DialogListener,
										EditorCallback {
	EditorBean			context;
	Frame					frame		= null;

	/**
	 * This supplies the caret offset used to find the element type when an action is performed.
	 */
	private CaretPosition	selection;
	private boolean			dirty		= false;

	// Action that loads its small icon on first request and, when performed,
	// runs the dialog or helper of its editor command and stores the result.
	public static class EditorAction extends AbstractAction {

		public static final String DATA_KEY = "EOPDATA";
		public static final String ACTION_ID_KEY = "ACTIONID";

		String actionId;
		private String[] iconNames;
		private final EditorActionHandler handler;

		EditorAction(EditorActionHandler handler, String name, String actionId, String[] iconNames) {
			this(handler, name, actionId);
			// iconNames is assigned after the delegating constructor, so the putValue calls made
			// there cannot clear it and lazy loading stays armed.
			this.iconNames = iconNames;
		}

		EditorAction(EditorActionHandler handler, String name, String actionId) {
			super(name);
			this.handler = handler;
			this.actionId = actionId;
			// The id is also published in the value map so holders of the Action can read it via
			// getValue.
			putValue(EditorAction.ACTION_ID_KEY, actionId);
		}

		@Override
		public Object getValue(String key) {
			Object value = super.getValue(key);
			
			// Lazy loading is tried only once, on the first SMALL_ICON request. iconNames is
			// cleared afterwards even if no image could be loaded, so a failed load is not
			// retried.
			if (null != iconNames && SMALL_ICON.equals(key)) {				
				Image image;
				// The prefix and file name are joined with no separator, so iconNames[0] must end
				// with any separator it needs. iconNames[1] alone is reused with the editor's icon
				// path below.
				if (null == value && null != (image = handler.loadImage(iconNames[0] + iconNames[1]))) {
					value = new ImageIcon(image, null);
					// Caching through putValue also clears iconNames via the override below.
					putValue(SMALL_ICON, value);
				} else {
					// Fall back to the editor's default icon path
					if (null != (image = handler.loadImage(handler.context.getIconPath(true) 
							+ iconNames[1]))) {
						value = new ImageIcon(image, null);
						putValue(SMALL_ICON, value);
					}				
				}				
				//Values have been loaded. We don't do it again, next time
				iconNames = null;
			}
			return value;
		}

		@Override
		public void putValue(String key, Object value) {
			super.putValue(key, value);

			// If SMALL_ICON is set explicitly, no lazy loading activity
			// will happen!
			if (null != iconNames && SMALL_ICON.equals(key)) {
				iconNames = null;
			}
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The element type is read before the try block, so an exception here propagates to
			// the caller instead of being printed. It also decides whether LINK and BOOKMARK open
			// the properties dialog or the insert dialog.
			ElementType element = handler.context.getEditor().getElementTypeAt(handler.selection.getOffset());
			try {
				// The stored table is passed to the dialog as its starting input, and the dialog's
				// result replaces it at the end.
				Hashtable data = (Hashtable) getValue(DATA_KEY);
				
				if (actionId.equals("LOAD")) {
					CustomBean action = handler.context.getDialogs().showLoadDialog(data);
					// Data is cleared before the confirm check so a cancelled dialog or a null
					// result does not leave the previous input in place.
					data = null;
					if (null != action && action.isConfirmed()) {
						data = action.getData();
					} 
				} else
				if (actionId.equals("OPENFILE")) {
					// The file chooser ignores the stored table and its result replaces it
					// directly.
					data = handler.chooseOpenFile(); 
				} else
				if (actionId.equals("COLOR")) {
					CustomBean action = handler.context.getDialogs().showColorDialog(data);
					data = null;
					if (null != action && action.isConfirmed()) {
						data = action.getData();
					} 
				} else
				if (actionId.equals("HIGHLIGHTTEXT")) {
					// Highlight colour uses the same colour dialog as COLOR.
					CustomBean action = handler.context.getDialogs().showColorDialog(data);
					data = null;
					if (null != action && action.isConfirmed()) {
						data = action.getData();
					} 
				} else
				if (actionId.equals("INSERTTABLEDIALOG")) {
					CustomBean action = handler.context.getDialogs().showInsertTableDialog(data);
					data = null;
					if (null != action && action.isConfirmed()) {
						data = action.getData();
					} 
				} else
				if (actionId.equals("INSERTROW") 
						|| actionId.equals("INSERTCOLUMN")) {
					// Rows and columns share one dialog; the id alone tells them apart.
					CustomBean action = handler.context.getDialogs().showInsertRowColumnDialog(data);
					data = null;
					if (null != action && action.isConfirmed()) {
						data = action.getData();
					} 
				} else
				
				
				
				if (actionId.equals("INSERTCUSTOMTAG")) {
					CustomBean action = handler.context.getDialogs().showCustomTagDialog(data);
					data = null;
					if (null != action && action.isConfirmed()) {
						data = action.getData();
					} 
				} else
					
					
					if (actionId.equals("LINK")) {
						CustomBean action = null;
						// A caret on an existing link opens the properties dialog so the link is
						// edited rather than a new one inserted.
						if (ElementType.LINK_TEXT == element || ElementType.LINK_IMAGE == element) {
							action = handler.context.getDialogs().showLinkPropertiesDialog(data);
						} else {
							action = handler.context.getDialogs().showLinkDialog(data);
						}
						data = null;
						if (null != action && action.isConfirmed()) {
							data = action.getData();
						} 
					} else
					if (actionId.equals("BOOKMARK")) {
						CustomBean action = null;
						// Bookmarks use the same link element types to pick between the properties
						// dialog and the insert dialog.
						if (ElementType.LINK_TEXT == element || ElementType.LINK_IMAGE == element) {
							action = handler.context.getDialogs().showBookmarkPropertiesDialog(data);
						} else {
							action = handler.context.getDialogs().showBookmarkDialog(data);
						}
						data = null;
						if (null != action && action.isConfirmed()) {
							data = action.getData();
						} 
					} else
					if (actionId.equals("IMAGE")) {
						CustomBean action = handler.context.getDialogs().showImageDialog(data);
						data = null;
						if (null != action && action.isConfirmed()) {
							data = action.getData();
						} 
					
				} else
					
					
					
					
					
					
					
					if (actionId.equals("INSERTSPAN")) {
						CustomBean action = handler.context.getDialogs().showSpanDialog(data);
						data = null;
						if (null != action && action.isConfirmed()) {
							data = action.getData();
						}
					} else 
						
						
						
						
						if (actionId.equals("STYLESHEETPROPERTIES")) {
							CustomBean action = handler.context.getDialogs().showStyleSheetDialog(data);
							data = null;
							if (null != action && action.isConfirmed()) {
								data = action.getData();
							}	
						} else
							
							
							
							if (actionId.equals("DOCSTAT")) {
								CustomBean action = handler.context.getDialogs().showDocumentStatisticsDialog(data);
								data = null;
								if (null != action && action.isConfirmed()) {
									data = action.getData();
								}	
							} else
								
								if (actionId.equals("CELLPROPERTIES")) {
									CustomBean action = handler.context.getDialogs().showCellPropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}	
								} else if (actionId.equals("ROWPROPERTIES")) {
									CustomBean action = handler.context.getDialogs().showRowPropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}	
								} else if (actionId.equals("COLUMNPROPERTIES")) {
									CustomBean action = handler.context.getDialogs().showColumnPropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}	
								} else if (actionId.equals("TABLEPROPERTIES")) {
									CustomBean action = handler.context.getDialogs().showTablePropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}	
									
									
								} else
								
								
								if (actionId.equals("LINKPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showLinkPropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								if (actionId.equals("IMAGEPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showImagePropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								if (actionId.equals("TAGPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showTagPropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								
								
								if (actionId.equals("BOOKMARKPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showBookmarkPropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								if (actionId.equals("HARDRULERPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showHardRulerPropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								if (actionId.equals("COMMENT") 
										|| actionId.equals("COMMENTPROPERTIES")
										|| actionId.equals("CDATAPROPERTIES")
										|| actionId.equals("PIPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showCommentDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								if (actionId.equals("FINDBOOKMARK")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showFindBookmarkDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								if (actionId.equals("SPLITCELL")) {
									CustomBean action = null;
									// This dialog takes no input, so the stored table is only
									// replaced.
									action = handler.context.getDialogs().showSplitCellDialog();
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
								} else
								if (actionId.equals("ACRONYM")
										|| actionId.equals("ACRONYMPROPERTIES")) {
									CustomBean action = null;
									action = handler.context.getDialogs().showAcronymDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}
								
								
								} else 
									if (actionId.equals("TREEVIEW")) {
										// The tree view takes no input, and its confirmed data
										// replaces the stored table.
										CustomBean action = handler.context.getDialogs().showTreeView();
										data = null;
										if (null != action && action.isConfirmed()) {
											data = action.getData();
										}								
								} else 
									
									//Changecase
									if (actionId.equals("CHANGECASE")) {
										// The change case dialog takes no input, and its confirmed
										// data replaces the stored table.
										CustomBean action = handler.context.getDialogs().showChangeCaseDialog();
										data = null;
										if (null != action && action.isConfirmed()) {
											data = action.getData();
										}								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGELOWERCASE")) {
										// These shortcuts skip the dialog and write a mode into
										// the existing table: 1 lower, 2 upper, 3 title, 4 toggle.
										// DATA_KEY must already hold a Hashtable, otherwise the
										// exception is printed and nothing is stored.
										data.put("mode", new Integer(1));								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGEUPPERCASE")) {
										data.put("mode", new Integer(2));								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGETITLECASE")) {
										data.put("mode", new Integer(3));								
								
								} else 
									//faster changecase action
									if (actionId.equals("CHANGETOGGLECASE")) {
										data.put("mode", new Integer(4));								
								
								} else 
								
								if (actionId.equals("INSERTDATETIME")) {
									// This dialog takes no input, and its confirmed data replaces
									// the stored table.
									CustomBean action = handler.context.getDialogs().showInsertDateTimeDialog();
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}								
							} else
								
							
							if (actionId.equals("LISTPROPERTIES")) {
								CustomBean action = handler.context.getDialogs().showListPropertiesDialog(data);
								data = null;
								if (null != action && action.isConfirmed()) {
									data = action.getData();
								}
								
							} else 
								
								
								if (actionId.equals("PAGEPROPERTIES")) {
									CustomBean action = handler.context.getDialogs().showPagePropertiesDialog(data);
									data = null;
									if (null != action && action.isConfirmed()) {
										data = action.getData();
									}
									
								} else
									
									if (actionId.equals("PASTESPECIAL")) {
										CustomBean action = handler.context.getDialogs().showPasteSpecialDialog(data);
										data = null;
										if (null != action && action.isConfirmed()) {
											data = action.getData();
										}
										
									} else 
										if (actionId.equals("DIFF")) {
											CustomBean action = handler.context.getDialogs().showDiffDialog(data);
											data = null;
											if (null != action && action.isConfirmed()) {
												data = action.getData();
											}
											
										} else
											if (actionId.equals("TABLEAUTOFORMAT")) {
												CustomBean action = handler.context.getDialogs().showTableAutoFormatDialog(data);
												data = null;
												if (null != action && action.isConfirmed()) {
													data = action.getData();
												}
												
											} else
									
									
											if (actionId.equals("INLINEQUOTE")
													|| actionId.equals("INLINEQUOTEPROPERTIES")) {
												CustomBean action = handler.context.getDialogs().showInlineQuoteDialog(data);
												data = null;
												if (null != action && action.isConfirmed()) {
													data = action.getData();
												}
										
											} else
												if (actionId.equals("INSERTLANG") 
														|| actionId.equals("LANGPROPERTIES")) {
													CustomBean action = handler.context.getDialogs().showLanguageDialog(data);
													data = null;
													if (null != action && action.isConfirmed()) {
														data = action.getData();
													}
											
												} else
													if (actionId.equals("BLOCKQUOTE")
															|| actionId.equals("BLOCKQUOTEPROPERTIES")) {
														CustomBean action = handler.context.getDialogs().showBlockQuoteDialog(data);
														data = null;
														if (null != action && action.isConfirmed()) {
															data = action.getData();
														}
													}			
				// This runs for every id, including ones that match no branch; those write the
				// same table back unchanged. With a null value, AbstractAction removes the key, so
				// a cancelled dialog clears the stored data.
				putValue(DATA_KEY, data);
			} catch (Exception e) {
				// Exceptions are only printed. The putValue above is then skipped, so DATA_KEY
				// keeps its previous value.
				e.printStackTrace();
			}
		}
	}
}
