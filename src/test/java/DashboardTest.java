/*
 * Runs the Dashboard sketch against the stubs/robot.sh process: startRobot launches it once, a
 * daemon thread copies everything the robot prints into the shared received buffer, and robotSends
 * writes text to the robot's stdin for the dashboard to read. Each test empties received first,
 * and when the test stored its sketch in d, closePort afterwards stops any port it opened. Most
 * tests build a Dashboard and call its callbacks directly; tests that depend on frames start it
 * with PApplet.runSketch. The await helper gives up silently, so a timeout shows up as the
 * assertion after it failing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.serial.Serial;

// El robot es el sustituto stubs/robot.sh: un pseudo-terminal en /dev/ttyACM0.
public class DashboardTest {

  // — El robot y lo que recibe del dashboard
  static Process robot;
  static OutputStream toDashboard;
  /**
   * StringBuffer, whose methods are synchronized, because the reader thread appends while test
   * threads read and clear it.
   */
  static StringBuffer received = new StringBuffer();
  Dashboard d;

  @BeforeAll
  static void startRobot() throws Exception {
    robot = new ProcessBuilder("bash", "stubs/robot.sh").start();
    toDashboard = robot.getOutputStream();
    InputStream in = robot.getInputStream();
    Thread reader = new Thread(() -> {
      try {
        // Bytes are cast to char one by one, which holds only for single-byte text.
        for (int c; (c = in.read()) >= 0; ) received.append((char) c);
      } catch (Exception e) {
      }
    });
    // Daemon, so the blocked read never keeps the JVM alive after the tests.
    reader.setDaemon(true);
    reader.start();
    // Waits up to about 3 s for the device to appear; setup continues even if it never does.
    await(() -> new File("/dev/ttyACM0").exists());
  }

  @AfterAll
  static void stopRobot() {
    robot.destroy();
  }

  @BeforeEach
  void clear() {
    received.setLength(0);
  }

  @AfterEach
  void closePort() {
    // Tests that keep their sketch in a local variable instead of d stop their port themselves.
    if (d != null && d.port != null) d.port.stop();
  }

  // — Ayudas
  static void await(BooleanSupplier ok) throws InterruptedException {
    // At most 300 polls of 10 ms, about 3 s, then returns without an error.
    for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) Thread.sleep(10);
  }

  // Espera a que llegue `s` al robot y devuelve todo lo recibido
  static String robotGot(String s) throws InterruptedException {
    await(() -> received.toString().contains(s));
    // The whole buffer is returned, not just s, so callers can assert the exact sequence that was
    // sent.
    return received.toString();
  }

  static void robotSends(String lines) throws Exception {
    toDashboard.write(lines.getBytes());
    toDashboard.flush();
  }

  // Un dashboard con el primer puerto abierto, pasada la primera ventana de 50 ms
  static Dashboard openDashboard() throws InterruptedException {
    Dashboard d = new Dashboard();
    d.serialPort(0);
    // Sleeps 60 ms so the first motor command falls outside the 50 ms window that
    // motorCommandsGoAtMostOnceIn50ms checks.
    Thread.sleep(60);
    return d;
  }

  // — Arranca, abre el primer puerto y sigue dibujando
  @Test
  void startsOnTheFirstPortAndKeepsDrawing() throws Exception {
    Dashboard sketch = new Dashboard();
    PApplet.runSketch(new String[] { "Dashboard" }, sketch);
    // Waiting for more than 10 frames makes sure setup() has run and a port is open.
    await(() -> sketch.frameCount > 10);
    int frames = sketch.frameCount;
    Thread.sleep(300);
    assertTrue(sketch.frameCount > frames, "draw() se detuvo");
    assertEquals("/dev/ttyACM0", sketch.port.port.getPortName());
    assertTrue(robotGot("S,90,90\n").contains("S,90,90\n"));
    sketch.noLoop();
    sketch.port.stop();
  }

  // — Elegir un puerto lo reabre y limpia la consola
  @Test
  void choosingAPortReopensItAndClearsTheConsole() throws Exception {
    d = openDashboard();
    Serial old = d.port;
    d.serialLog.add("Angle: 1 2 3");
    d.serialPort(0);
    assertNotSame(old, d.port);
    assertFalse(old.active());
    assertTrue(d.serialLog.isEmpty());
  }

  @Test
  void aPortIndexOutOfRangeChangesNothing() throws Exception {
    d = openDashboard();
    Serial open = d.port;
    d.serialLog.add("Angle: 1 2 3");
    d.serialPort(-1);
    // The list length is one past the last valid index, like -1 on the other side.
    d.serialPort(Serial.list().length);
    assertSame(open, d.port);
    assertTrue(open.active());
    assertEquals(1, d.serialLog.size());
  }

  // — Las líneas del robot llenan la telemetría y la consola
  @Test
  void telemetryLinesSetTheReadings() throws Exception {
    d = openDashboard();
    robotSends("M0-V listo\nAngle: 12.5 -3.25 45\nAccelerometer: 120 -340 16384\n"
      + "Gyroscope: 5 -2 1\nTemperature: 24.75\n");
    await(() -> d.serialLog.size() == 5);
    assertArrayEquals(new float[] { 12.5f, -3.25f, 45, 24.75f }, new float[] { d.pitch, d.roll, d.yaw, d.temp });
    assertArrayEquals(new int[] { 120, -340, 16384, 5, -2, 1 }, new int[] { d.ax, d.ay, d.az, d.gx, d.gy, d.gz });
    // Only one Accelerometer line arrived, so the history holds a single sample.
    assertEquals(-340, d.histAy.get(0));
    assertEquals("M0-V listo", d.serialLog.get(0));
    assertEquals("Temperature: 24.75", d.serialLog.get(4));
  }

  @Test
  void shortOrDecimalLinesDoNotStopTheTelemetry() throws Exception {
    d = openDashboard();
    robotSends("Angle: 1.5 2.5\nAccelerometer: 5 6\nGyroscope: 4\nTemperature:\n"
      + "Accelerometer: 7.5 8 9\nTemperature: 30.5\n");
    await(() -> d.serialLog.size() == 6);
    assertEquals(30.5f, d.temp);
    assertEquals(0, d.pitch);
    // "7.5" ends up as ax 7, the two-value Accelerometer line leaves no sample, and the Gyroscope
    // line with one value leaves gx at 0; all six lines still reach the console.
    assertArrayEquals(new int[] { 7, 8, 9, 0 }, new int[] { d.ax, d.ay, d.az, d.gx });
    assertEquals(1, d.histAx.size());
  }

  // Una línea que llega durante un cuadro espera a que termine
  @Test
  void aLineWaitsForTheFrameBeingDrawn() throws Exception {
    CountDownLatch drawing = new CountDownLatch(1), drawn = new CountDownLatch(1);
    int[] lines = new int[2];
    Dashboard sketch = new Dashboard() {
      public void drawSerialConsole() {
        if (frameCount == 20) {
          drawing.countDown();
          // Samples the log size before and after a 300 ms pause inside frame 20; equal sizes mean
          // the line was not added while the frame was being drawn.
          lines[0] = serialLog.size(); delay(300); lines[1] = serialLog.size();
          drawn.countDown();
        }
        super.drawSerialConsole();
      }
    };
    PApplet.runSketch(new String[] { "Dashboard" }, sketch);
    d = sketch;
    drawing.await();
    // Sent only after frame 20 has started, so it arrives in the middle of that frame.
    robotSends("Temperature: 30.5\n");
    drawn.await();
    sketch.noLoop();
    assertEquals(lines[0], lines[1]);
  }

  @Test
  void historyKeeps200SamplesAndTheConsole10Lines() throws Exception {
    d = openDashboard();
    StringBuilder lines = new StringBuilder();
    // 205 samples with ax 1..205: the history keeps the last 200 (6..205) and the console the last
    // 10 (196..205).
    for (int i = 1; i <= 205; i++) lines.append("Accelerometer: " + i + " 0 0\n");
    robotSends(lines.toString());
    await(() -> d.ax == 205);
    assertEquals(200, d.histAx.size());
    assertEquals(6, d.histAx.get(0));
    assertEquals(200, d.histAz.size());
    assertEquals(10, d.serialLog.size());
    assertEquals("Accelerometer: 196 0 0", d.serialLog.get(0));
  }

  // — Calibrar envía C y empieza la barra
  @Test
  void calibrarSendsCAndStartsTheBar() throws Exception {
    d = openDashboard();
    d.calibrar(0);
    // Equality with the whole buffer shows that a bare "C" with no newline was the only thing
    // sent.
    assertEquals("C", robotGot("C"));
    assertTrue(d.calibrating);
  }

  // — Cada servo envía los dos ángulos
  @Test
  void servoSlidersSendBothAngles() throws Exception {
    d = openDashboard();
    // 30.7 is sent as 30, and each slider sends both angles, with servo 2 still at its starting
    // 90.
    d.servo1Angle(30.7f);
    d.servo2Angle(120);
    assertEquals("S,30,90\nS,30,120\n", robotGot("S,30,120\n"));
  }

  // — Motor y potencia envían el comando; el tiempo se guarda para el siguiente
  @Test
  void motorControlsSendTheMotorCommand() throws Exception {
    d = openDashboard();
    d.motorTime(2500);
    d.motorSelect(3);
    // motorTime sent nothing by itself; motorSelect sends velocity 0, the stored time 2500 and
    // motor 3.
    assertEquals("M,0,2500,3\n", robotGot("M,"));
  }

  @Test
  void motorCommandsGoAtMostOnceIn50ms() throws Exception {
    d = openDashboard();
    d.motorVelocity(-200.5f);
    Thread.sleep(20);
    d.motorVelocity(100);
    Thread.sleep(80);
    // The second value, 100, came 20 ms after the first and is held back; without a running sketch
    // it is still unsent 80 ms later.
    assertEquals("M,-200,1000,1\n", received.toString());
    d.motorVelocity(150);
    assertEquals("M,-200,1000,1\nM,150,1000,1\n", robotGot("M,150"));
  }

  @Test
  void thePowerHeldBackIsSentAfter50ms() throws Exception {
    d = new Dashboard();
    PApplet.runSketch(new String[] { "Dashboard" }, d);
    await(() -> d.frameCount > 10);
    // Gets past the 50 ms window, then discards the startup S,90,90, so received holds only the
    // motor commands.
    Thread.sleep(60);
    received.setLength(0);
    d.motorVelocity(100);
    Thread.sleep(20);
    d.motorVelocity(120);
    // Unlike motorCommandsGoAtMostOnceIn50ms, the sketch is running here, and the held 120 must
    // arrive without any further call.
    assertEquals("M,100,1000,1\nM,120,1000,1\n", robotGot("M,120"));
    d.noLoop();
  }

  // — Sin puerto abierto no se envía nada
  @Test
  void noCommandWithoutAPort() throws Exception {
    d = new Dashboard();
    // serialPort is never called, so port stays null.
    Thread.sleep(60);
    d.calibrar(0);
    d.servo1Angle(10);
    d.motorVelocity(100);
    Thread.sleep(100);
    assertFalse(d.calibrating);
    // The slider value is stored even though nothing is sent.
    assertEquals(10, d.servo1Angle);
    // lastMotorSend stays 0 because the throttle time is only advanced when a command is actually
    // sent.
    assertEquals(0, d.lastMotorSend);
    assertEquals("", received.toString());
  }
}
