#!/bin/bash
# Builds the MIDlet jar and starts it in MicroEmulator's window (needs a display, e.g. Xvfb).
# Extra MicroEmulator options may be given, e.g. --propertiesjad FILE.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
me="$HOME/.m2/repository/org/microemu"
# JSR-75 roots c/ and e/ are folders under ~/.microemulator/filesystem; e/ stands for the memory
# card that a phone names in fileconn.dir.memorycard, the save dialog's first folder.
exec java -Dfileconn.dir.memorycard=file:///e/ -cp "$me/microemulator/2.0.4/microemulator-2.0.4.jar:$me/microemu-jsr-75/2.0.4/microemu-jsr-75-2.0.4.jar:target/phone-browser-1.0.0.jar" \
    org.microemu.app.Main --rms memory --impl org.microemu.cldc.file.FileSystem "$@" com.qq.main.MainMidlet
