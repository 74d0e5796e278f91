/*
 * Shows motion-sensor telemetry read line by line from a serial port and sends servo, motor and
 * calibration commands back over the same port, as a Processing sketch with ControlP5 controls.
 * serialEvent runs on the serial thread and sorts each text line by its prefix into angle,
 * acceleration, gyro or temperature fields, plus bounded histories and a console log. draw runs
 * every frame and renders the panels from that state. Both methods are synchronized on the applet,
 * so the lists are never read and changed at once. ControlP5 calls the methods named after each
 * control, and motor commands are throttled to one per 50 ms, with a pending flag that draw
 * retries.
 */
import controlP5.Button;
import controlP5.ControlP5;
import controlP5.DropdownList;
import controlP5.Slider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.serial.Serial;

public class Dashboard extends PApplet {

  // — Serial & datos
  Serial port;
  /**
   * Written by serialEvent from lines starting with Angle or Temperature, and read by the
   * telemetry panel and the angle bars.
   */
  float pitch, roll, yaw, temp;
  /**
   * Acceleration and gyro components, parsed as floats and then truncated to ints.
   */
  int ax, ay, az, gx, gy, gz;

  // — Historial de aceleración para gráfica
  ArrayList<Integer> histAx = new ArrayList<Integer>();
  /**
   * The three histories get one entry each per Accelerometer line, so they keep the same size, and
   * the oldest entry is dropped past MAX_HISTORY.
   */
  ArrayList<Integer> histAy = new ArrayList<Integer>();
  ArrayList<Integer> histAz = new ArrayList<Integer>();
  /**
   * drawDataCurve stretches whatever number of samples is present across the full graph width.
   */
  final int MAX_HISTORY = 200;

  // — Consola serial
  ArrayList<String> serialLog = new ArrayList<String>();
  /**
   * Only the newest lines are kept, and the oldest is removed once the count exceeds this.
   */
  final int MAX_LOG_LINES = 10;

  // — Control servos/motores
  int servo1Angle = 90, servo2Angle = 90;
  /**
   * Sent as the last field of the M command.
   */
  int motorSelect = 1; // 1=Motor1, 2=Motor2, 3=Ambos
  int motorVelocity = 0;
  /**
   * Changing this alone sends nothing; it goes out with the next motor command.
   */
  int motorTime = 1000;

  // — ControlP5
  ControlP5 cp5;

  // — Fuentes y recursos
  PFont fontH1, fontH2, fontText;
  PImage imgPlaceholder;

  // — Calibración
  boolean calibrating = false;
  /**
   * calStart holds millis() at the button press, and calDur is how long the progress bar takes to
   * fill.
   */
  int calStart, calDur = 2000; // 2 segundos

  // Para evitar rebotes en envío de motor
  int lastMotorSend = 0;
  /**
   * Set when sendMotorCommand is called within 50 ms of the last send.
   */
  boolean motorPending = false; // valor retenido por el rebote, sale en draw()

  // — Colores
  int pitchColor = color(255, 128, 0);
  int rollColor = color(128, 0, 255);
  int yawColor = color(0, 255, 255);


  /**
   * In Processing run from plain Java, size() and smooth() must be called here rather than in
   * setup().
   */
  public void settings() {
    size(1280, 720);
    smooth(8);
  }

  public void setup() {
    frameRate(144);

    fontH1 = createFont("Arial Bold", 28);
    fontH2 = createFont("Arial", 20);
    fontText = createFont("Arial", 16);
    textFont(fontText);

    // Imagen de fondo derecha (placeholder)
    imgPlaceholder = createImage(480, 320, RGB);
    imgPlaceholder.loadPixels();
    for (int i = 0; i < imgPlaceholder.pixels.length; i++) {
      imgPlaceholder.pixels[i] = color(50);
    }
    imgPlaceholder.updatePixels();

    // UI controles
    cp5 = new ControlP5(this);

    // Dropdown de puertos serie
    println(Serial.list());
    // With no ports the dropdown gets height 0, no port is opened, and every callback skips its
    // write because port stays null.
    String[] ports = Serial.list();
    DropdownList d = cp5.addDropdownList("serialPort")
                        .setLabel("Puerto Serial")
                        .setPosition(60, 80)
                        .setSize(200, ports.length*20)
                        .setItemHeight(20)
                        .setBarHeight(20)
                        .setFont(fontText);
    d.addItems(Arrays.asList(ports));
    if (ports.length > 0) {
      // The first listed port is opened at startup without user choice.
      openSerialPort(ports[0]);
    }

    // Botón calibrar
    Button btnCal = cp5.addButton("calibrar")
        .setLabel("CALIBRAR")
        .setPosition(60, 650)
        .setSize(120, 40);
    btnCal.setFont(fontText);

    // Controles de servo y motor (derecha abajo)
    int ctrlX = width - 380, ctrlY = height - 220;
    cp5.addSlider("servo1Angle")
       .setLabel("Servo 1")
       .setRange(0, 180).setValue(90)
       .setPosition(ctrlX, ctrlY)
       .setSize(200, 20).setFont(fontText);
    ctrlY += 40;
    cp5.addSlider("servo2Angle")
       .setLabel("Servo 2")
       .setRange(0, 180).setValue(90)
       .setPosition(ctrlX, ctrlY)
       .setSize(200, 20).setFont(fontText);
    ctrlY += 40;
    // The item values 1 to 3 are what motorSelect(int) receives.
    cp5.addDropdownList("motorSelect")
       .setLabel("Motor")
       .addItem("Motor 1", 1)
       .addItem("Motor 2", 2)
       .addItem("Ambos", 3)
       .setPosition(ctrlX, ctrlY)
       .setSize(100, 100)
       .setFont(fontText)
       .setValue(0);
    ctrlY += 30;
    cp5.addSlider("motorVelocity")
       .setLabel("Potencia")
       .setRange(-255, 255).setValue(0)
       .setPosition(ctrlX, ctrlY)
       .setSize(200, 20).setFont(fontText);
    ctrlY += 30;
    cp5.addSlider("motorTime")
       .setLabel("Tiempo (ms)")
       .setRange(0, 5000).setValue(1000)
       .setPosition(ctrlX, ctrlY)
       .setSize(200, 20).setFont(fontText);
  }

  // serialEvent() llega en el hilo del puerto: se turna con draw() sobre las listas
  public synchronized void draw() {
    // A throttled motor command is retried first each frame, so it goes out on the first frame
    // after the 50 ms gap.
    if (motorPending) sendMotorCommand();
    background(18);
    drawHeader();
    drawImageSection();
    drawTelemetryPanel();
    drawGraphSection();
    drawServosMotorsPanel();
    drawCalibrationBar();
    drawSerialConsole();
  }

  public void drawHeader() {
    textFont(fontH1);
    fill(220);
    textAlign(LEFT, CENTER);
    text("M0-V Dashboard", 40, 40);
  }

  public void drawImageSection() {
    // Right-aligned 40 px from the edge: 1280 - 480 - 40 = 760.
    float ix = width - imgPlaceholder.width - 40;
    float iy = 80;
    noStroke();
    fill(60);
    rect(ix - 10, iy - 10, imgPlaceholder.width + 20, imgPlaceholder.height + 20, 8);
    image(imgPlaceholder, ix, iy);
  }

  public void drawTelemetryPanel() {
    float x = 40, y = 80, w = 520, h = 240, pad = 16;
    noStroke(); fill(40, 200);
    rect(x, y, w, h, 8);
    textFont(fontH2); fill(200);
    text("Telemetría", x + pad, y + pad);
    textFont(fontText);
    float ty = y + pad + 32;

    // Ángulos y temperatura
    fill(235);
    text("Pitch: ", x+pad, ty); fill(pitchColor); text(nf(pitch,1,2) + "°", x+pad+60, ty);
    fill(235);
    text("Roll: ", x+pad, ty+24); fill(rollColor); text(nf(roll,1,2) + "°", x+pad+60, ty+24);
    fill(235);
    text("Yaw: ", x+pad, ty+48); fill(yawColor); text(nf(yaw,1,2) + "°", x+pad+60, ty+48);
    fill(235); text("Temp: " + nf(temp,1,2) + " °C", x+pad, ty+72);

    // Aceleración con colores
    fill(235); text("Aceleración:", x+pad, ty+100);
    fill(0xFFFF0000); text("X:" + ax, x+pad+100, ty+100);
    fill(0xFF00FF00); text("Y:" + ay, x+pad+200, ty+100);
    fill(0xFF0000FF); text("Z:" + az, x+pad+300, ty+100);

    // Giroscopio
    fill(235);
    text("Gyro → X:" + gx + " Y:" + gy + " Z:" + gz, x+pad, ty+124);
  }

  public void drawGraphSection() {
    // The angle bars sit below this panel, at y = 540, 580 and 620.
    float x=40, y=340, w=600, h=180;
    noStroke(); fill(40, 200);
    rect(x, y, w, h, 8);

    // 1) Gráfica de aceleración
    drawAccelerationGraph(x + 20, y + 20, w - 40, h - 40);

    // 2) Barras Pitch/Roll/Yaw debajo
    float barY = y + h + 20;
    drawAngleBar(x + 20, barY,      w - 40, 20, pitch, "Pitch", pitchColor);
    drawAngleBar(x + 20, barY + 40, w - 40, 20, roll,  "Roll",  rollColor);
    drawAngleBar(x + 20, barY + 80, w - 40, 20, yaw,   "Yaw",   yawColor);
  }


  public void drawAccelerationGraph(float x, float y, float w, float h) {
    // Ejes
    stroke(120);
    line(x, y + h, x + w, y + h); // eje X
    line(x, y, x, y + h);         // eje Y

    // Etiquetas eje Y
    fill(200);
    textSize(10);
    text("-17000", x - 40, y + h);
    text("0", x - 20, y + h/2);
    // These labels match the -17000..17000 range that drawDataCurve maps onto the graph height.
    text("17000", x - 40, y);

    // Dibuja curvas
    drawDataCurve(histAx, 0xFFFF0000, x, y, w, h);
    drawDataCurve(histAy, 0xFF00FF00, x, y, w, h);
    drawDataCurve(histAz, 0xFF0000FF, x, y, w, h);
  }

  public void drawDataCurve(ArrayList<Integer> data, int c, float x, float y, float w, float h) {
    // At least two samples are needed to form a line.
    if (data.size() < 2) return;
    stroke(c);
    noFill();
    beginShape();
    for (int i = 0; i < data.size(); i++) {
      // With 200 samples, each step moves w/199 pixels to the right.
      float xp = map(i, 0, data.size()-1, x, x + w);
      // 0 lands mid-height and 17000 at the top; map does not clamp, so larger readings plot
      // outside the box.
      float yp = map(data.get(i), -17000, 17000, y + h, y);
      vertex(xp, yp);
    }
    endShape();
  }

  public void drawAngleBar(float x, float y, float w, float h, float val, String label, int c) {
    // -180 gives 0, 0 gives w/2, and with w = 560 a value of 90 fills 420 px; the result is
    // unclamped.
    float filled = map(val, -180, 180, 0, w);
    noStroke();
    // Fondo barra
    fill(60);
    rect(x, y, w, h, 4);
    // Relleno barra
    fill(c);
    rect(x, y, filled, h, 4);
    // Etiqueta y valor
    fill(235);
    textAlign(LEFT, CENTER);
    text(label + ": " + nf(val,1,2) + "°", x + w + 15, y + h/2);
  }

  public void drawServosMotorsPanel() {
    float x = width - 400, y = height - 280, w = 360, h = 200;
    noStroke(); fill(40, 200);
    rect(x, y, w, h, 8);
    textFont(fontH2); fill(200);
    text("Control de Servos y Motores", x + 20, y + 20);
    textFont(fontText); fill(235);
    text("Servo 1: " + servo1Angle + "°", x + 20, y + 50);
    text("Servo 2: " + servo2Angle + "°", x + 20, y + 80);
    text("Motor: V=" + motorVelocity + " M=" + motorSelect, x + 20, y + 110);
    text("Duración: " + motorTime + "ms", x + 20, y + 140);
  }

  public void drawCalibrationBar() {
    if (!calibrating) return;
    float x = width/2 - 200, y = height/2 - 20, w = 400, h = 30;
    // Fraction of calDur elapsed, e.g. 500 ms into 2000 gives 0.25, shown as 25%.
    float t = constrain((float)(millis()-calStart)/calDur, 0, 1);
    noStroke(); fill(50); rect(x, y, w, h, 4);
    fill(0, 150, 250); rect(x, y, w*t, h, 4);
    fill(230); textFont(fontText); textAlign(CENTER, CENTER);
    text("Calibrando... " + PApplet.parseInt(t*100) + "%", x + w/2, y + h/2);
    textAlign(LEFT, CENTER);
    // Hides the bar once it has reached full width.
    if (t >= 1) calibrating = false;
  }

  public void drawSerialConsole() {
    float x = 480, y = height - 128, w = 500, h = 128;
    noStroke(); fill(30, 200);
    rect(x, y, w, h, 8);
    textFont(fontH2); fill(200);
    text("Consola Serial", x + 10, y + 25);
    textFont(fontText); fill(180);
    for (int i = 0; i < serialLog.size(); i++) {
      text(serialLog.get(i), x+10, y+40 + i*16);
    }
  }

  public synchronized void serialEvent(Serial p) {
    // bufferUntil('\n') makes this fire once per complete line; a null read is ignored.
    String s = p.readStringUntil('\n');
    if (s == null) return;
    s = s.trim();

    // 1) Extrae los números de la línea
    ArrayList<String> nums = new ArrayList<String>();
    // Matches an optional minus sign, digits, an optional dot and more digits, so "Angle: -12.5,
    // 3, 40" yields -12.5, 3 and 40.
    Matcher m = Pattern.compile("[-]?\\d+\\.?\\d*").matcher(s);
    while (m.find()) nums.add(m.group());

    // The prefix picks which fields to update; lines with too few numbers change nothing but are
    // still logged.
    if (s.startsWith("Angle") && nums.size() >= 3) {
      pitch = Float.parseFloat(nums.get(0));
      roll  = Float.parseFloat(nums.get(1));
      yaw   = Float.parseFloat(nums.get(2));
    } else if (s.startsWith("Accelerometer") && nums.size() >= 3) {
      // Parsed as float and then truncated, so "123.9" becomes 123.
      ax = PApplet.parseInt(Float.parseFloat(nums.get(0)));
      ay = PApplet.parseInt(Float.parseFloat(nums.get(1)));
      az = PApplet.parseInt(Float.parseFloat(nums.get(2)));
      // Historial para la gráfica
      histAx.add(ax); histAy.add(ay); histAz.add(az);
      // Checking one list is enough because all three grow together.
      if (histAx.size() > MAX_HISTORY) {
        histAx.remove(0); histAy.remove(0); histAz.remove(0);
      }
    } else if (s.startsWith("Gyroscope") && nums.size() >= 3) {
      gx = PApplet.parseInt(Float.parseFloat(nums.get(0)));
      gy = PApplet.parseInt(Float.parseFloat(nums.get(1)));
      gz = PApplet.parseInt(Float.parseFloat(nums.get(2)));
    } else if (s.startsWith("Temperature") && nums.size() >= 1) {
      temp = Float.parseFloat(nums.get(0));
    }

    // 2) Guarda en el log
    serialLog.add(s);
    if (serialLog.size() > MAX_LOG_LINES) serialLog.remove(0);
  }

  // — Callbacks de controles

  public void calibrar(int v) {
    // Sends the single character 'C' and starts the progress bar; without a port the press does
    // nothing.
    if (port != null) {
      port.write('C');
      calibrating = true;
      calStart = millis();
    }
  }

  public void servo1Angle(float v) {
    // Both angles go out together, e.g. "S,90,45\n", so each command carries the full servo state.
    servo1Angle = PApplet.parseInt(v);
    if (port != null)
      port.write("S," + servo1Angle + "," + servo2Angle + "\n");
  }

  public void servo2Angle(float v) {
    servo2Angle = PApplet.parseInt(v);
    if (port != null)
      port.write("S," + servo1Angle + "," + servo2Angle + "\n");
  }

  /**
   * v is the selected dropdown item's value, 1 to 3.
   */
  public void motorSelect(int v) {
    motorSelect = v;
    sendMotorCommand();
  }

  public void motorVelocity(float v) {
    motorVelocity = PApplet.parseInt(v);
    sendMotorCommand();
  }

  public void motorTime(float v) {
    // Only stored; it is sent with the next velocity or motor change.
    motorTime = PApplet.parseInt(v);
  }

  public void sendMotorCommand() {
    // Serial disponible y evitar rebote de envíos
    if (port != null && millis() - lastMotorSend > 50) {
      // Formato: "M,velocidad,duración,motor\n"
      port.write("M," + motorVelocity + "," + motorTime + "," + motorSelect + "\n");
      println("Enviado motor: V=" + motorVelocity + " T=" + motorTime + " M=" + motorSelect);
      lastMotorSend = millis();
      // Clearing the flag stops draw from sending the same command again.
      motorPending = false;
    } else if (port != null) {
      motorPending = true;
    }
  }

  public void openSerialPort(String portName) {
    // The previous port is stopped before it is replaced, so only one port is read at a time.
    if (port != null) { port.stop(); port = null; }
    // Opened at 115200 baud.
    port = new Serial(this, portName, 115200);
    port.clear();
    port.bufferUntil('\n');
  }

  public void serialPort(int idx) {
    String[] ports = Serial.list();
    // Ignores indexes outside the list as it is read now.
    if (idx >= 0 && idx < ports.length) {
      openSerialPort(ports[idx]);
      // Cleared inside the lock because serialEvent may be appending on the serial thread.
      synchronized (this) { serialLog.clear(); }
    }
  }

  public static void main(String[] passedArgs) {
    // Starts the sketch by class name, passing any command-line arguments after it.
    String[] appletArgs = new String[] { "Dashboard" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
