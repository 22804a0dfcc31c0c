/*
 * A JavaScript command with callbacks for its result in a ReqDocBrowser or its failure.
 */
package com.galdafen.requality.eclipse.editors.browser;

public interface IJSCommand
{

    public boolean isEvaluate();

    public String getJS();

    public void onComplete(Object o, ReqDocBrowser b);

    public void onError(Exception e);
}
