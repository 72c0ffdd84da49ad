#!/bin/sh
# Starts the WebSocket service (com.pelteria.wsocket.Launcher) from this folder, on the stand-in USB
# key of ../stubs/skf: provisions a demo key first when $SKF_ROOT (default ~/.skfkeys) holds none, and
# makes the self-signed wss keystore named in cfg/config.ini when missing. Build first: mvn install.
cd "$(dirname "$0")" || exit 1
make -s -C ../stubs/skf || exit 1
ls "${SKF_ROOT:-$HOME/.skfkeys}" 2>/dev/null | grep -q . || sh ../stubs/skf/provision.sh || exit 1
KS=$(sed -n 's/^SSLFILE=\.\///p' cfg/config.ini)
PW=$(sed -n 's/^SSLPASSWD=//p' cfg/config.ini)
[ -z "$KS" ] || [ -f "$KS" ] || keytool -genkeypair -alias wss -keyalg RSA -keysize 2048 -validity 3650 \
	-dname CN=localhost -ext san=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$KS" \
	-storepass "$PW" -keypass "$PW" || exit 1
exec java -cp "target/classes:$(cat target/classpath.txt)" com.pelteria.wsocket.Launcher
