// Sustituto del controlP5: la base común de Button, Slider y DropdownList.
package controlP5;

import java.lang.reflect.Method;

import processing.core.PApplet;
import processing.core.PFont;

public class Controller<T> {

  // — Estado común
  ControlP5 cp5;
  String name, label;
  float x, y, w, h, value;
  PFont font;

  Controller(ControlP5 cp5, String name) {
    this.cp5 = cp5;
    this.name = name;
    label = name;
  }

  @SuppressWarnings("unchecked")
  T me() {
    return (T) this;
  }

  public T setLabel(String label) {
    this.label = label;
    return me();
  }

  public T setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return me();
  }

  public T setSize(int w, int h) {
    this.w = w;
    this.h = h;
    return me();
  }

  public T setFont(PFont font) {
    this.font = font;
    return me();
  }

  public T setValue(float v) {
    value = v;
    broadcast();
    return me();
  }

  // — El valor va al método del sketch con el nombre del control (int o float)
  void broadcast() {
    // Only one-parameter int or float methods named after the control receive the value; real
    // controlP5 also forwards other parameter types and sends a ControlEvent, which this stub
    // never does.
    for (Method m : cp5.app.getClass().getMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != 1) continue;
      Class<?> t = m.getParameterTypes()[0];
      try {
        if (t == int.class) m.invoke(cp5.app, (int) value);
        else if (t == float.class) m.invoke(cp5.app, value);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException(e);
      }
    }
  }

  // — Ratón y dibujo, que cada control concreta
  boolean inside(float mx, float my) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  boolean onTop() {
    return false;
  }

  void press(float mx, float my) {
  }

  void drag(float mx, float my) {
  }

  void draw(PApplet app) {
  }

  void caption(PApplet app, String s, float tx, float ty) {
    if (font != null) app.textFont(font);
    app.fill(255);
    app.textAlign(PApplet.LEFT, PApplet.CENTER);
    app.text(s, tx, ty);
  }
}
