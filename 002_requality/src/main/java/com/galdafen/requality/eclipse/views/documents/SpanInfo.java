package com.galdafen.requality.eclipse.views.documents;

/**
 * Class for storing text spans information
 */
public class SpanInfo
{
  /**
   * Position of the span
   */
  protected SpanStartEnd position;

  /**
   * Identifier of the span
   */
  protected String spanId;

  /**
   * Text of the span
   */
  protected String spanText;

  /**
   * Arguments are stored as given without checks, and toString needs a non-null position.
   */
  public SpanInfo(SpanStartEnd position, String spanId, String spanText)
  {
    this.position = position;
    this.spanId = spanId;
    this.spanText = spanText;
  }

  @Override
  public String toString()
  {
    return position.toString()+" spanId:<"+spanId+"> spanText:<"+spanText+">";
  }

  public String getSpanId()
  {
    return spanId;
  }

  public SpanStartEnd getSpanPosition()
  {
    return position;
  }

  public String getText()
  {
    return spanText;
  }
}
