// Sustituto del controlP5: lista desplegable; su valor es el del elemento elegido.
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class DropdownList extends Controller<DropdownList> {

  // — Elementos y estado de la lista
  ArrayList<String> labels = new ArrayList<String>();
  ArrayList<Float> values = new ArrayList<Float>();
  int itemHeight = 20, barHeight = 20, chosen = -1;
  boolean open;

  DropdownList(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public DropdownList setItemHeight(int itemHeight) {
    this.itemHeight = itemHeight;
    return this;
  }

  public DropdownList setBarHeight(int barHeight) {
    this.barHeight = barHeight;
    return this;
  }

  public DropdownList addItem(String label, float value) {
    labels.add(label);
    values.add(value);
    return this;
  }

  // Cada elemento vale su índice
  public DropdownList addItems(List<String> list) {
    for (String s : list) addItem(s, labels.size());
    return this;
  }

  // Elige el elemento de ese índice
  public DropdownList setValue(float v) {
    choose((int) v);
    return this;
  }

  void choose(int i) {
    chosen = i;
    open = false;
    super.setValue(values.get(i));
  }

  // Elementos que caben en la altura de setSize
  int shown() {
    // Items past the height set by setSize are neither drawn nor clickable; real controlP5 lets
    // the list scroll to them.
    return PApplet.min(labels.size(), (int) (h / itemHeight));
  }

  boolean inside(float mx, float my) {
    float bottom = y + barHeight + (open ? shown() * itemHeight : 0);
    return mx >= x && mx < x + w && my >= y && my < bottom;
  }

  boolean onTop() {
    return open;
  }

  void press(float mx, float my) {
    if (my < y + barHeight) open = !open;
    else choose((int) ((my - y - barHeight) / itemHeight));
  }

  void draw(PApplet app) {
    app.noStroke();
    app.fill(0xFF145A8C);
    app.rect(x, y, w, barHeight);
    caption(app, chosen < 0 ? label : labels.get(chosen), x + 4, y + barHeight / 2);
    if (!open) return;
    for (int i = 0; i < shown(); i++) {
      float iy = y + barHeight + i * itemHeight;
      app.fill(i == chosen ? 0xFF1E90DC : 0xFF143250);
      app.rect(x, iy, w, itemHeight - 1);
      caption(app, labels.get(i), x + 4, iy + itemHeight / 2);
    }
  }
}
