#!/usr/bin/env bash
# Sustituto del robot M0-V (un dispositivo, no se reconstruye): un pseudo-terminal en /dev/ttyACM0.
# Cada línea de su entrada llega al dashboard como telemetría; lo que el dashboard envía sale por su salida.
# La línea sigue abierta cuando la entrada se acaba, hasta que se detiene el script.
exec socat PTY,link=/dev/ttyACM0,raw,echo=0 STDIO,ignoreeof
