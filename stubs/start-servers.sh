# Starts the servers the app talks to on this machine: chrony for network time and the licence
# stand-in, with a certificate for localhost made here and a trust store that the runs point at.
# Usage: bash stubs/start-servers.sh PORT PASSWORD
set -e
port=$1 password=$2 target=target
mkdir -p $target
if [ ! -f $target/license-trust.p12 ]; then
    rm -f $target/license.p12 $target/license.crt
    keytool -genkeypair -alias license -keyalg RSA -keysize 2048 -validity 30 -dname CN=localhost \
        -ext san=dns:localhost,ip:127.0.0.1 -keystore $target/license.p12 -storetype PKCS12 \
        -storepass "$password" -keypass "$password" 2>/dev/null
    keytool -exportcert -alias license -keystore $target/license.p12 -storepass "$password" \
        -file $target/license.crt 2>/dev/null
    keytool -importcert -noprompt -alias license -file $target/license.crt -keystore $target/license-trust.p12 \
        -storetype PKCS12 -storepass "$password" 2>/dev/null
fi
# An earlier stand-in may hold an older certificate.
pkill -f 'stubs/LicenseServer.java' || true
nohup java stubs/LicenseServer.java "$port" $target/license.p12 "$password" > $target/license-server.log 2>&1 &
# chronyd refuses to start twice (its pidfile); the one already running serves as well.
chronyd -x -f "$PWD/stubs/chrony.conf" 2>/dev/null || true
for i in $(seq 50); do
    (exec 3<>/dev/tcp/localhost/$port) 2>/dev/null && exit 0
    sleep 0.2
done
echo "licence stand-in did not start: see $target/license-server.log" >&2
exit 1
