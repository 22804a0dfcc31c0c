package com.galdafen.requality.eclipse.views.documents;

/**
 * Span item for transfer
 */
public class SpanToTransfer implements Comparable<SpanToTransfer>
{
  /**
   * Input position
   */
  protected SpanStartEnd spanPosition;

  /**
   * Position weight (probability)
   */
  protected double weight;

  /**
   * Input text for show while transeafing
   */
  protected String spanText;

  /**
   * Getter
   * @return position
   */
  public SpanStartEnd getLocation()
  {
    return spanPosition;
  }

  /**
   * Constructor with text, weight is 1.0
   *
   * @param start   start of the span
   * @param end     end of the span
   * @param text    text of the span
   */
  public SpanToTransfer(int start, int end, String text)
  {
    spanPosition = new SpanStartEnd(start, end);
    // Spans created from text start with full weight.
    weight = 1.0;
    spanText = text;
  }

  /**
   * Constructor
   *
   * @param start   start of the span
   * @param end     end of the span
   * @param weight  weight
   */
  public SpanToTransfer(int start, int end, double weight)
  {
    // This constructor leaves spanText null.
    this.spanPosition=new SpanStartEnd(start, end);
    this.weight=weight;
  }

  /**
   * Access to weight
   *
   * @return  weight
   */
  public double getWeight()
  {
    return weight;
  }

  /**
   * Setter for weight
   *
   * @param w weight
   */
  public void setWeight(double w) {weight = w; };

  /**
   * Getter for input text
   *
   * @return  input text
   */
  public String getSpanText()
  {
    return spanText;
  }

  @Override
  public int compareTo(SpanToTransfer o)
  {
    // Negating the comparison reverses SpanStartEnd's order, so sorting lists spans from the
    // greatest position to the smallest.
    return - spanPosition.compareTo(o.spanPosition);
  }
}
