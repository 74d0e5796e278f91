// Sustituto del controlP5 (ningún registro lo sirve): solo lo que Dashboard llama.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {

  // — Sketch y controles
  PApplet app;
  ArrayList<Controller<?>> controllers = new ArrayList<Controller<?>>();
  Controller<?> active; // el control que recibió el último clic

  public ControlP5(PApplet app) {
    this.app = app;
    app.registerMethod("draw", this);
    // No key events are registered, unlike controlP5, which also handles the keyboard.
    app.registerMethod("mouseEvent", this);
  }

  public Button addButton(String name) {
    return add(new Button(this, name));
  }

  public Slider addSlider(String name) {
    return add(new Slider(this, name));
  }

  public DropdownList addDropdownList(String name) {
    return add(new DropdownList(this, name));
  }

  <C extends Controller<?>> C add(C c) {
    controllers.add(c);
    return c;
  }

  // — Se dibuja tras el draw() del sketch; las listas abiertas, encima
  public void draw() {
    app.pushStyle();
    for (Controller<?> c : controllers) if (!c.onTop()) c.draw(app);
    for (Controller<?> c : controllers) if (c.onTop()) c.draw(app);
    app.popStyle();
  }

  // — Ratón: una lista abierta recibe el clic antes que los controles de debajo
  public void mouseEvent(MouseEvent e) {
    float mx = e.getX(), my = e.getY();
    if (e.getAction() == MouseEvent.PRESS) {
      active = null;
      for (Controller<?> c : controllers) {
        if (c.inside(mx, my) && (active == null || c.onTop())) active = c;
      }
      if (active != null) active.press(mx, my);
    } else if (e.getAction() == MouseEvent.DRAG && active != null) {
      active.drag(mx, my);
    } else if (e.getAction() == MouseEvent.RELEASE) {
      active = null;
    }
  }
}
