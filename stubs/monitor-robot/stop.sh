#!/bin/sh
# Stand-in for the monitor robot's stop.sh: only notes in robot.log beside it that the robot was stopped.
echo stop >> "$(dirname "$0")/robot.log"
