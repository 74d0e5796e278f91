// Sustituto del controlP5: botón que llama al método de su nombre al pulsarlo.
package controlP5;

import processing.core.PApplet;

public class Button extends Controller<Button> {

  Button(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  void press(float mx, float my) {
    // This stub fires on press; controlP5 fires on release.
    broadcast();
  }

  void draw(PApplet app) {
    app.noStroke();
    app.fill(0xFF145A8C);
    app.rect(x, y, w, h);
    caption(app, label, x + (w - app.textWidth(label)) / 2, y + h / 2);
  }
}
