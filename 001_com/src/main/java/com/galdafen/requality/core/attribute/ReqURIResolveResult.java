/*
 * Public mutable holder of a link and its value; the constructor takes the link first and the
 * value second.
 */
package com.galdafen.requality.core.attribute;

public class ReqURIResolveResult 
{
    public String value;
    public String link;
    
    public ReqURIResolveResult(String link, String value)
    {
        this.value=value;
        this.link=link;
    }
}
