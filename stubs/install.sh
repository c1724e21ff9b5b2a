#!/bin/bash
# Stand-in install for trying init-monitor: lays out under the folder it is given the EC Resin (Resin/),
# the old monitor's Resin (monitor/Resin/), each with monitorX.conf, and the monitor robot (monitor-robot/)
# with jdk linked to the running JDK (JAVA_HOME, else the one of javac), then starts both Resin stand-ins
# under their watchdogs and waits until jcmd lists them. The folder's path must not contain "monitor".
set -e
DIR=$(mkdir -p "$1" && cd "$1" && pwd)
STUBS=$(cd "$(dirname "$0")" && pwd)
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
"$JDK/bin/javac" -d "$DIR/stubs-classes" "$STUBS/Resin.java" "$STUBS/Watchdog.java"
cp -r "$STUBS/monitor-robot" "$DIR/"
ln -sfn "$JDK" "$DIR/monitor-robot/jdk"
for R in Resin monitor/Resin; do
    mkdir -p "$DIR/$R"
    echo disable=0 > "$DIR/$R/monitorX.conf"
    nohup "$JDK/bin/java" -cp "$DIR/stubs-classes" Watchdog --root-directory "$DIR/$R/" -conf "$DIR/$R/conf/resin.xml" \
        > "$DIR/$R/watchdog.log" 2>&1 &
done
until [ "$("$JDK/bin/jcmd" -l | grep -c " Resin --root-directory $DIR/")" = 2 ]; do sleep 1; done
