#!/bin/sh
# Stand-in for the monitor robot's start.sh: only notes in robot.log beside it that the robot was started.
echo start >> "$(dirname "$0")/robot.log"
