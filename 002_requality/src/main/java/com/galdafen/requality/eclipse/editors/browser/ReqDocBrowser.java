/*
 * Wraps an SWT browser in a composite and drives the loaded page through JavaScript calls. State
 * moves from NEW to LOADED when the first load completes: helper scripts are injected and the
 * browser is shown. It moves to READY when the page calls reportDocumentLoaded. Fire-and-forget
 * calls such as activateLocation are queued as IJSCommand objects and run only once READY. Queries
 * such as isSelectable or getSelectionText call evaluate directly and return the page's answer.
 */
package com.galdafen.requality.eclipse.editors.browser;

import com.galdafen.requality.eclipse.Activator;
import com.galdafen.requality.eclipse.RequalityPlugin;
import com.galdafen.requality.nodetypes.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ReqDocBrowser extends Composite {

	/**
	 * The state only moves forward: NEW until the first load completes, LOADED once scripts are
	 * injected, READY once the page reports back.
	 */
	enum BrowserState {
		NEW, LOADED, READY
	}

	private Browser webBrowser;

	private BrowserState state = BrowserState.NEW;

	private final static boolean DEBUG = true;

	/**
	 * Set while runJSCommand executes, so a command scheduled from inside a command callback is
	 * only queued; the running drain loop in runCommands picks it up.
	 */
	private boolean commandRuning = false;

	/**
	 * Pending commands, appended by scheduleJSCommand and emptied by runCommands.
	 */
	private List<IJSCommand> jsCommands = new ArrayList<IJSCommand>();
	
	public boolean isReady() {
		return this.state.equals(BrowserState.READY);
	}
	
	public ReqDocBrowser(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		
		webBrowser = RequalityPlugin.newBrowser(this, RequalityPlugin.getBrowserType());	
		
		// Callable from page JavaScript; it marks the browser READY, flushes everything queued so
		// far, then queues setInitialLocation asynchronously so it runs after the current callback
		// returns.
		new BrowserFunction(webBrowser, "reportDocumentLoaded") {
			public Object function(Object[] arguments) {
				// The callback can arrive after the widget is disposed; returning false then
				// leaves the state unchanged and runs nothing.
				if (isDisposed()) return false;
				state = BrowserState.READY;
				runCommands();
				getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (isDisposed()) return;
						ReqDocBrowser.this.executeJS("setInitialLocation();");
					}
				});
				return true;
			}
		};

		// Lets page scripts print a line to standard output; a call with no arguments returns
		// false and prints nothing.
		new BrowserFunction(webBrowser, "printToConsole") {
			public Object function(Object[] arguments) {
				if (arguments.length < 1)
					return false;
				System.out.println(arguments[0]);
				return true;
			}
		};

		// Stays hidden until completed() has injected the scripts, so the page is never shown
		// without them.
		webBrowser.setVisible(false);
		
		webBrowser.addProgressListener(new ProgressListener() {
			public void changed(ProgressEvent event) {
			};

			public void completed(ProgressEvent event) {
				// Only the first completed load injects scripts; later completions find the state
				// is no longer NEW and do nothing.
				if (ReqDocBrowser.this.state.equals(BrowserState.NEW)) {
					ReqDocBrowser.this.state = BrowserState.LOADED;
					ReqDocBrowser.this.injectScripts();
					webBrowser.setVisible(true);
				}
			}
		});

		// Once the initial document has started loading, further navigation is blocked.
		webBrowser.addLocationListener(new LocationListener() {
			// State leaves NEW only in completed(), so redirects during the first load are still
			// allowed.
			public void changing(LocationEvent event) {
				if (!state.equals(BrowserState.NEW))
					event.doit = false;
			}

			public void changed(LocationEvent event) {
			}
		});

	}
	
	/**
	 * Wraps the code as a non-evaluating command whose result is ignored and whose errors are
	 * printed to standard error.
	 */
	private void executeJS(final String jsCode) {
		this.scheduleJSCommand(new IJSCommand() {
			public void onError(Exception e) {
				e.printStackTrace();
			}

			public String getJS() {
				return jsCode;
			}

			public void onComplete(Object result, ReqDocBrowser docBrowser) {

			}

			@Override
			public boolean isEvaluate() {
				return false;
			}

		});
	}
	
	/**
	 * Runs on the UI thread and blocks the caller. Each pass copies and clears the queue before
	 * running it, so commands added during a pass run in the next one; the loop ends when a pass
	 * adds nothing.
	 */
	protected void runCommands() {
		getDisplay().syncExec(new Runnable() {

			@Override
			public void run() {
				while (jsCommands.size() > 0) {
					try {
						List<IJSCommand> cmd2proc = new ArrayList<IJSCommand>(
								jsCommands);
						jsCommands.clear();
						for (IJSCommand jsCode : cmd2proc)
							runJSCommand(jsCode);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				jsCommands.clear();
			}
		});
	}

	/**
	 * Non-evaluate code is assigned to the page variable res and passed to execute; evaluate code
	 * is wrapped unchanged. Both wrappers alert the JS error and then the code, with double quotes
	 * turned into backticks so the code fits the double-quoted alert, e.g. f("a") is shown as
	 * f(`a`).
	 */
	private void runJSCommand(IJSCommand jsCommand) {
		commandRuning = true;
		String js = jsCommand.getJS();
		if (jsCommand.isEvaluate()) {
				js = "try{" + js + "}catch(e){alert(e);alert(\""
						+ js.replace('"', '`') + "\");" + "}";
		} else {
			js = "try{res = " + js + "}catch(e){alert(e);alert(\""
					+ js.replace('"', '`') + "\");" + "}";
		}
		try {
			Object result;
			if (jsCommand.isEvaluate())
				result = webBrowser.evaluate(js);
			else
				result = webBrowser.execute(js);
			// A Java exception here or in onComplete goes to onError; JS errors are caught by the
			// wrapper and never reach this catch.
			jsCommand.onComplete(result, this);
		} catch (Exception e) {
			jsCommand.onError(e);
		} finally {
			commandRuning = false;
		}
	}

	/**
	 * Before READY, commands just wait; the reportDocumentLoaded callback runs them in the order
	 * they were added.
	 */
	protected void scheduleJSCommand(IJSCommand jsCommand) {
		jsCommands.add(jsCommand);
		if (state.equals(BrowserState.READY) && !commandRuning)
			runCommands();
	}


	/**
	 * Evaluated at once rather than queued, and the returned value is cast to String.
	 */
	public String serializeDocument() {
		return (String) webBrowser.evaluate("return serializeDocument();");
	}

	public String serializeDocumentRaw() {
		return (String) webBrowser.evaluate("return serializeDocumentRaw();");
	}

	/**
	 * Appends to head in this order: blackbird script, blackbird css, jquery, edit.js, edit.css.
	 * Each src or href is jsPath directly followed by the file name, so jsPath must end with a
	 * separator.
	 */
	protected void injectScripts() {
		String jsPath = Activator.getDefault().getJSToolsPath();
		String script = "var h = document.getElementsByTagName('head')[0];"
				+ "var s1 = document.createElement('script');"
				+ "s1.setAttribute('id','jquery_js');"
				+ "s1.setAttribute('type','text/javascript');"
				+ "s1.setAttribute('src','" + jsPath + "jquery/jquery.js');"

				+ "var s2 = document.createElement('script');"
				+ "s2.setAttribute('id','edit_js');"
				+ "s2.setAttribute('type','text/javascript');"
				+ "s2.setAttribute('src','" + jsPath + "edit.js');"

				+ "var s3 = document.createElement('link');"
				+ "s3.setAttribute('id','edit_css');"
				+ "s3.setAttribute('rel','stylesheet');"
				+ "s3.setAttribute('type','text/css');"
				+ "s3.setAttribute('href','" + jsPath + "edit.css');"

				+ "var s4 = document.createElement('script');"
				+ "s4.setAttribute('id','blackbird_js');"
				+ "s4.setAttribute('type','text/javascript');"
				+ "s4.setAttribute('src','" + jsPath + "blackbird/blackbird.js');"

				+ "var s5 = document.createElement('link');"
				+ "s5.setAttribute('id','blackbird_css');"
				+ "s5.setAttribute('rel','stylesheet');"
				+ "s5.setAttribute('type','text/css');"
				+ "s5.setAttribute('href','" + jsPath + "blackbird/blackbird.css');"

				+ "h.appendChild(s4);"

				+ "h.appendChild(s5);"

				+ "h.appendChild(s1);" + "h.appendChild(s2);"
				+ "h.appendChild(s3);";

		webBrowser.execute(script);
	}

	public void selectNode() {
		executeJS("selectNode();");
	}

	public void showBrowserInfo() {
		executeJS("alert(getBrowserInfo());");
	}

	/**
	 * null becomes false; any non-null result must be a Boolean or the cast throws.
	 */
	protected boolean toBoolean(Object obj) {
		return obj!=null? (Boolean) obj:false;
	}

	public boolean isSelectable() {
		Object res = webBrowser.evaluate("return isSelectable();");
		return toBoolean(res);
	}

	public boolean isRemovable() {
		Object res = webBrowser.evaluate("return isRemovable();");
		return toBoolean(res);
	}

	/**
	 * Evaluated directly, not queued; the page's return value is cast to Object[].
	 */
	public Object[] createLocation(String id, String reqId) {
		Object[] textAndAction = (Object[]) webBrowser.evaluate("return createLocation('"
				+ id + "','" + reqId + "');");
		return textAndAction;
	}

	public String deleteLocation(String locationId) {
		String texts = (String) webBrowser
				.evaluate("return removeLocation('" + locationId + "');");
		return texts;
	}

	public String getSelectionText() {
		return getSelectionText(true);
	}
	
	/**
	 * With process set, spaces and newlines collapse into single spaces, e.g. "a  b\nc" becomes "a
	 * b c"; tabs are not delimiters and are kept.
	 */
	public String getSelectionText(boolean process) {		
		String res =  (String) webBrowser.evaluate("return getSelectionText();");
		if (res==null) return "";
		if (!process) return res;
		StringTokenizer st=  new StringTokenizer(res, "\n ");
		res = "";
		while (st.hasMoreTokens()) {
			if (!res.isEmpty())
				res+=" ";
			res += st.nextToken();
		}
		
		return res;		
	}

	public String getSelectedLocationId() {
		return (String) webBrowser.evaluate("return getSelectedLocationUUID();");
	}

	public void activateLocation(String locationId) {
		executeJS("activateLocation('" + locationId + "',true);");
	}
	
	public void activateSelectedLocation() {
		executeJS("activateSelectedLocation();");
	}


	public boolean findText(String aString, boolean aCaseSensitive,
			boolean aBackwards, boolean aWrapAround) {
		// The flags are appended as the literals true and false; a null result would throw on
		// unboxing.
		return (Boolean) webBrowser.evaluate("return findText('" + escapeJSString(aString)
				+ "'," + aCaseSensitive + "," + aBackwards + "," + aWrapAround
				+ ");");
	}

	// Escapes text for use inside a single-quoted JavaScript string literal.
	private static String escapeJSString(String s) {
		if (s == null)
			return null;
		// Backslashes are doubled first so the ones added before quotes are not doubled again,
		// e.g. it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'");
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

	/**
	 * A null location still activates, with an empty id.
	 */
	public void setTargetLocation(Location location) {
		if (location!=null)
			activateLocation(location.getId());
		else {
			activateLocation("");
			System.out.println("ReqDocBrowser.setTargetLocation(Location location): argument is null");
		}
	}
	
	/**
	 * Both calls are queued, so removal always runs before the links are added again.
	 */
	public void updateLocations() {
		executeJS("removeAllLinks();");
		executeJS("addLocationLinks();");
	} 

	public Control getMozilla() {
		return webBrowser;
	}
	
	public String lastContent = null;


	/**
	 * The document is serialized into lastContent before super.dispose(), because disposing the
	 * composite also disposes webBrowser.
	 */
	@Override
	public void dispose() {
		lastContent = (String) webBrowser.evaluate("return serializeDocument();");
		super.dispose();
	}

	
}
