#!/bin/sh
# Starts the USB key tool (com.pelteria.ukeytool.Main) from this folder, as a user does.
# Build first at the root (mvn -B install -DskipTests, which also builds stubs/skf) and provision
# the stand-in key once (sh ../stubs/skf/provision.sh; devices live under $SKF_ROOT, default
# ~/.skfkeys). Where there is no display: Xvfb :99 & export DISPLAY=:99 (Debian package xvfb).
# A hidden window comes back with kill -USR2 <pid>.
cd "$(dirname "$0")" || exit 1
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt || exit 1
exec java -cp "target/classes:$(cat target/cp.txt)" com.pelteria.ukeytool.Main "$@"
