// Sustituto del controlP5: deslizador cuyo valor sale de la x del ratón.
package controlP5;

import processing.core.PApplet;

public class Slider extends Controller<Slider> {

  /**
   * setValue here keeps values outside min–max; real controlP5 Slider clamps them.
   */
  float min = 0, max = 100;

  Slider(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public Slider setRange(float min, float max) {
    this.min = min;
    this.max = max;
    return this;
  }

  void press(float mx, float my) {
    drag(mx, my);
  }

  void drag(float mx, float my) {
    setValue(PApplet.constrain(PApplet.map(mx, x, x + w, min, max), min, max));
  }

  void draw(PApplet app) {
    app.noStroke();
    app.fill(0xFF143250);
    app.rect(x, y, w, h);
    app.fill(0xFF1E90DC);
    app.rect(x, y, PApplet.map(value, min, max, 0, w), h);
    caption(app, "" + (int) value, x + 4, y + h / 2);
    caption(app, label, x + w + 8, y + h / 2);
  }
}
