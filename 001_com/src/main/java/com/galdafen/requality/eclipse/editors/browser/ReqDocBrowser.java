/*
 * An SWT composite that wraps a browser widget showing an HTML requirements document and talks to
 * it through injected JavaScript helpers. The first completed page load moves the state from NEW
 * to LOADED, injects jQuery and the editing scripts and shows the widget; the state becomes READY
 * when the page calls the reportDocumentLoaded function. Most queries return null, false or
 * nothing until READY. Fire-and-forget calls go through a queue that runCommands drains on the
 * display thread, while queries call evaluate directly and return the page's answer.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.core.CoreUtils;
import com.galdafen.requality.core.RLogger;
import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.eclipse.ui.editors.ISearchProvider;
import com.galdafen.requality.nodetypes.Location;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.UIJob;

public class ReqDocBrowser extends Composite implements ISearchProvider {
	/**
	 * The state moves only forward, NEW to LOADED to READY.
	 */
	enum BrowserState {
		/** Web-browser is just created. */
		NEW,
		/** HTML-document is loaded. */
		LOADED,
		/** HTML-document is loaded and all JavaScript helper-functions are injected. */
		READY,
	}

	/**
	 * Target web-browser.
	 * 
	 */
	private Browser webBrowser;

	/**
	 * Current web-browser's state.
	 * 
	 */
	private BrowserState state = BrowserState.NEW;

	public boolean isReady() {
		return state.equals(BrowserState.READY);
	}
	/**
	 * Running for JS-command flag.
	 * 
	 */
	private boolean commandRuning = false;
	/**
	 * Pending JS-commands.
	 * 
	 */
	private List<IJSCommand> jsCommands = new ArrayList<IJSCommand>();

	public ReqDocBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		webBrowser = RequalityPlugin.newBrowser(this, RequalityPlugin.getBrowserType());

		// Called by the injected page scripts. It marks the browser READY, drains the queue, and
		// then asynchronously asks the page to set its initial location, checking first that the
		// widget still exists.
		new BrowserFunction(webBrowser, "reportDocumentLoaded") {
			@Override
			public Object function(Object[] arguments) {
				if (isDisposed()) {
					return false;
				}
				state = BrowserState.READY;
				runCommands();
				getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						if (isDisposed()) {
							return;
						}
						executeJS("setInitialLocation();");
					}
				});
				return true;
			}
		};
		// Logs the page's first argument and returns false when there are no arguments.
		new BrowserFunction(webBrowser, "printToConsole") {
			@Override
			public Object function(Object[] arguments) {
				if (arguments.length < 1) {
					return false;
				}
				RLogger.logInfo(arguments[0]);
				return true;
			}
		};
		// Hidden until the first load completes and the scripts are injected.
		webBrowser.setVisible(false);
		webBrowser.addProgressListener(new ProgressListener() {
			@Override
			public void completed(ProgressEvent event) {
				// Only the first completed load injects scripts; later completions change nothing.
				if (state.equals(BrowserState.NEW)) {
					state = BrowserState.LOADED;

					injectScripts();
					webBrowser.setVisible(true);
				}
			}

			@Override
			public void changed(ProgressEvent event) {
			}
		});
		webBrowser.addLocationListener(new LocationListener() {
			@Override
			public void changing(LocationEvent event) {
				// Once the first page has loaded, any navigation the widget reports here is
				// cancelled, so the document stays in place.
				if (!state.equals(BrowserState.NEW)) {
					event.doit = false;
				}
			}

			@Override
			public void changed(LocationEvent event) {
			}
		});
	}

	/**
	 * Queues a command whose result is ignored and whose errors are only printed.
	 */
	private void executeJS(final String jsCode) {
		if (!isReady()) {
			return;
		}
		this.scheduleJSCommand(new IJSCommand() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}

			@Override
			public String getJS() {
				return jsCode;
			}

			@Override
			public void onComplete(Object result, ReqDocBrowser docBrowser) {
			}

			@Override
			public boolean isEvaluate() {
				return false;
			}
		});
	}

	protected void runCommands() {
		if (isDisposed()) {
			return;
		}
		// Runs on the display thread and loops until the queue is empty: each round snapshots and
		// clears the queue, so commands added while a round runs are handled in the next round.
		webBrowser.getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				while (jsCommands.size() > 0) {
					try {
						List<IJSCommand> cmd2proc = new ArrayList<IJSCommand>(jsCommands);
						jsCommands.clear();
						for (IJSCommand jsCode : cmd2proc) {
							runJSCommand(jsCode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				jsCommands.clear();
			}
		});
	}

	private void runJSCommand(IJSCommand jsCommand) {
		commandRuning = true;
		String js = jsCommand.getJS();
		if (CoreUtils.DEBUG_LEVEL > 0) {
			if (jsCommand.isEvaluate()) {
				// In debug mode the code is wrapped to alert the error and the code itself, with
				// double quotes turned into backticks so the code fits inside the alert string;
				// the execute variant also assigns to res.
				js = "try{" + js + "}catch(e){alert(e);alert(\"" + js.replace('"', '`') + "\");}";
			} else {
				js = "try{res = " + js + "}catch(e){alert(e);alert(\"" + js.replace('"', '`') + "\");}";
			}
		}
		try {
			Object result;
			if (jsCommand.isEvaluate()) {
				// evaluate returns the script's return value, while execute returns only whether
				// the script ran.
				result = webBrowser.evaluate(js);
			} else {
				// TODO: maybe some error handling
				result = webBrowser.execute(js);
			}
			jsCommand.onComplete(result, this);
		} catch (Exception e) {
			jsCommand.onError(e);
		} finally {
			// Cleared even on failure, so later commands are not held back.
			commandRuning = false;
		}

	}

	protected void scheduleJSCommand(IJSCommand jsCommand) {
		if (!isReady()) {
			return;
		}
		jsCommands.add(jsCommand);
		// Runs at once unless a command is running; in that case the loop in runCommands picks it
		// up.
		if (state.equals(BrowserState.READY) && !commandRuning) {
			runCommands();
		}
	}

	public String serializeDocument() {
		return (String) webBrowser.evaluate("return serializeDocument();");
	}

	public String serializeDocumentRaw() {
		return (String) webBrowser.evaluate("return serializeDocumentRaw();");
	}

	/**
	 * Inject all needed scripts.
	 */
	protected void injectScripts() {
		String jsPath = Activator.getDefault().getJSToolsPath();
		// Builds five head elements under the tools path: jQuery, edit.js, edit.css and the
		// blackbird script and stylesheet, appended with blackbird first.
		String script = "var h"
		        + " = document.getElementsByTagName('head')[0];" + "var s1 = document.createElement('script');"
		        + "s1.setAttribute('id','jquery_js');" + "s1.setAttribute('type','text/javascript');" + "s1.setAttribute('src','"
		        + jsPath + "jquery/jquery.js');"
		        + "var s2 = document.createElement('script');" + "s2.setAttribute('id','edit_js');"
		        + "s2.setAttribute('type','text/javascript');" + "s2.setAttribute('src','" + jsPath + "edit.js');"
		        + "var s3 = document.createElement('link');" + "s3.setAttribute('id','edit_css');"
		        + "s3.setAttribute('rel','stylesheet');" + "s3.setAttribute('type','text/css');"
		        + "s3.setAttribute('href','"
		        + jsPath + "edit.css');"
		        + "var s4 = document.createElement('script');" + "s4.setAttribute('id','blackbird_js');"
		        + "s4.setAttribute('type','text/javascript');" + "s4.setAttribute('src','" + jsPath + "blackbird/blackbird.js');"
		        + "var s5 = document.createElement('link');" + "s5.setAttribute('id','blackbird_css');"
		        + "s5.setAttribute('rel','stylesheet');" + "s5.setAttribute('type','text/css');"
		        + "s5.setAttribute('href','" + jsPath + "blackbird/blackbird.css');" + "h.appendChild(s4);" + "h.appendChild(s5);" + "h.appendChild(s1);"
		        + "h.appendChild(s2);" + "h.appendChild(s3);";
		webBrowser.execute(script);
	}

	/**
	 * Select active node.
	 */
	public void selectNode() {
		if (!isReady()) {
			return;
		}
		executeJS("selectNode();");
	}

	/**
	 * Show browser info.
	 */
	public void showBrowserInfo() {
		if (!isReady()) {
			return;
		}
		executeJS("alert(getBrowserInfo());");
	}

	/**
	 * Convert to boolean type helper method.
	 */
	protected boolean toBoolean(Object obj) {
		// null maps to false; any non-Boolean result would throw ClassCastException.
		return obj != null ? ((Boolean) obj).booleanValue() : false;
	}

	/**
	 * Checks selection contains valid target elements.
	 */
	public boolean isSelectable() {
		if (!isReady()) {
			return false;
		}
		return toBoolean(webBrowser.evaluate("return isSelectable();"));
	}

	/**
	 * Checks selection contains target elements.
	 */
	public boolean isRemovable() {
		if (!isReady()) {
			return false;
		}
		return toBoolean(webBrowser.evaluate("return isRemovable();"));
	}

	/**
	 * Creates new unique location.
	 */
	public Object[] createLocation(final String id) {
		if (!isReady()) {
			return null;
		}
		// The id is placed inside single quotes without escaping.
		Object[] textAndAction = (Object[]) webBrowser.evaluate("return createLocation('" + id + "');");
		return textAndAction;
	}

	public void deleteLocation(final String locationId) {
		// A single id goes through the same removal path as a set.
		this.deleteLocations(new HashSet<String>() {
			private static final long serialVersionUID = -3204223154908424996L;

			{
				add(locationId);
			}
		});
	}

	@Override
	public String getSelectionText() {
		return this.getSelectionText(true);
	}

	public String getSelectionText(boolean process) {
		if (!isReady()) {
			return null;
		}
		// A null result becomes an empty string. Processing joins tokens split on spaces and
		// newlines with single spaces, so "a \n  b" becomes "a b"; tabs are not separators and
		// stay.
		String res = (String) webBrowser.evaluate("return getSelectionText();");
		if (res == null) {
			return "";
		}
		if (process) {
			StringTokenizer st = new StringTokenizer(res, "\n ");
			res = "";
			while (st.hasMoreTokens()) {
				if (!res.isEmpty()) {
					res += " ";
				}
				res += st.nextToken();
			}
		}
		return res;
	}

	/**
	 * @return id of selected location
	 */
	public String getLocationOnSelection() {
		if (!isReady()) {
			return null;
		}
		return (String) webBrowser.evaluate("return getSelectedLocation();");
	}

	/**
	 * @return UUID of selected location
	 */
	public String getSelectedLocationId() {
		if (!isReady()) {
			return null;
		}
		return (String) webBrowser.evaluate("return getSelectedLocationUUID();");
	}

	public void activateLocation(String locationId) {
		if (!isReady()) {
			return;
		}
		executeJS("activateLocation('" + locationId + "',true);");
	}

	public void activateSelectedLocation() {
		if (!isReady()) {
			return;
		}
		executeJS("activateSelectedLocation();");
	}

	@Override
	public boolean findText(String aString, boolean aCaseSensitive, boolean aBackwards, boolean aWrapAround) {
		// The search text is escaped for the quoted literal; a null result from the page would
		// throw when unboxed.
		return (Boolean) webBrowser.evaluate(
		        "return findText('" + escapeJS(aString) + "'," + aCaseSensitive + "," + aBackwards + "," + aWrapAround + ");");
	}

	/**
	 * Escapes text for use inside a single-quoted JavaScript string literal.
	 */
	private static String escapeJS(String text) {
		if (text == null) {
			return null;
		}
		// Backslashes are doubled first so the ones added for quotes and line breaks are not
		// doubled again: it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	public void setUrl(String url) {
		webBrowser.setUrl(url);
	}

	public Browser getWebBrowser() {
		return webBrowser;
	}

	@Override
	public boolean setFocus() {
		return webBrowser.setFocus();
	}

	public void setTargetLocation(Location location) {
		if (location != null) {
			setTargetLocation(location.getId());
		} else {
			// An empty id is what activateLocation receives when there is no location.
			activateLocation("");
		}
	}

	public void setTargetLocation(String locationId) {
		if (locationId != null) {
			activateLocation(locationId);
		} else {
			activateLocation("");
			RLogger.logInfo("ReqDocBrowser.setTargetLocation(Location location): argument is null");
		}
	}

	public void updateLocations() {
		// Both calls are queued in order, so links are removed before they are added again.
		executeJS("removeAllLinks();");
		executeJS("addLocationLinks();");
	}

	public Control getMozilla() {
		return webBrowser;
	}

	/**
	 * Filled at dispose with the serialized document, so the content can still be read after the
	 * widget is gone.
	 */
	public String lastContent = null;

	@Override
	public void dispose() {
		try {
			// Must run before super.dispose, since the browser is disposed along with the
			// composite.
			lastContent = (String) webBrowser.evaluate("return serializeDocument();");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.dispose();
	}

	public void deleteLocations(final Set<String> hashSet) {
		// A UIJob runs later on the UI thread; the ids become a JavaScript array, so {"a","b"}
		// gives removeLocation(['a','b']) in the set's iteration order.
		UIJob uj = new UIJob("del loc") {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				StringBuilder sb = new StringBuilder();
				sb.append("return removeLocation([");
				boolean first = true;
				for (String l : hashSet) {
					if (!first) {
						sb.append(",");
					} else {
						first = false;
					}
					sb.append("'");
					sb.append(l);
					sb.append("'");
				}
				sb.append("]);");
				try {
					webBrowser.evaluate(sb.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		uj.schedule();
	}

	public void scrollToTag(String mark) {
		// Scrolls so the first element with the given class sits at the middle of the window; it
		// relies on the injected jQuery.
		webBrowser.execute("window.scrollTo(0, $('." + mark + "').offset().top - window.innerHeight / 2);");
	}
}
