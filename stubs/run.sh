#!/usr/bin/env bash
# Starts the servo stand-in (stubs/Servo.java) on a socat pseudo-terminal pair whose other end is
# linked as COM1, then the program; ends both when the program's window is closed.
# Needs socat and the jar that `mvn package` leaves in target/.
set -u
cd "$(dirname "$0")/.."
socat pty,raw,echo=0,link=COM1 pty,raw,echo=0,link=servo &
socat_pid=$!
servo_pid=
trap 'kill $servo_pid $socat_pid 2>/dev/null' EXIT
for i in $(seq 50); do [ -e COM1 ] && [ -e servo ] && break; sleep 0.1; done
java stubs/Servo.java servo "$@" > servo.log &
servo_pid=$!
java -Dgnu.io.rxtx.SerialPorts=COM1 -jar target/ax12config.jar
