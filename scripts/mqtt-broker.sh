#!/usr/bin/env bash
# Throwaway MQTT broker for runs and tests: Debian's mosquitto with TLS on loopback.
# `scripts/mqtt-broker.sh [start]` makes a test CA, a server certificate for localhost/127.0.0.1,
# a password file and a PKCS12 truststore (the JVM's CAs plus the test CA) in $MQTT_DIR
# (default /tmp/allarix-mqtt), starts the broker in the background on 127.0.0.1:$MQTT_PORT
# (default 18883) and writes there
#   mqtt.properties  JVM system properties for the app (surefire reads this file) and
#   jvm.opts         the same as -D options for a java command line.
# `scripts/mqtt-broker.sh stop` stops the broker it started.
set -euo pipefail
PATH=$PATH:/usr/sbin
DIR=${MQTT_DIR:-/tmp/allarix-mqtt}
PORT=${MQTT_PORT:-18883}

stop_broker() {
    if [ -f "$DIR/mosquitto.pid" ]; then
        local pid
        pid=$(cat "$DIR/mosquitto.pid")
        if kill -0 "$pid" 2>/dev/null; then
            kill "$pid"
            for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        fi
        rm -f "$DIR/mosquitto.pid"
    fi
}

if [ "${1:-start}" = stop ]; then
    stop_broker
    exit 0
fi

stop_broker
# Another process on the port would pass the readiness check below with other certificates.
if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
    echo "port $PORT is already in use; choose another with MQTT_PORT" >&2
    exit 1
fi
mkdir -p "$DIR"
cd "$DIR"
rm -f ca.* server.* passwd truststore.p12 mosquitto.conf mosquitto.log mqtt.properties jvm.opts

openssl req -x509 -new -nodes -newkey rsa:2048 -days 30 -subj "/CN=Allarix test CA" \
    -keyout ca.key -out ca.crt 2>/dev/null
openssl req -new -nodes -newkey rsa:2048 -subj "/CN=localhost" \
    -keyout server.key -out server.csr 2>/dev/null
printf 'subjectAltName=DNS:localhost,IP:127.0.0.1\nextendedKeyUsage=serverAuth\n' > server.ext
openssl x509 -req -days 30 -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial \
    -extfile server.ext -out server.crt 2>/dev/null

MQTT_USER=tester
MQTT_PASSWORD=$(openssl rand -hex 12)
STORE_PASSWORD=$(openssl rand -hex 12)
mosquitto_passwd -c -b passwd "$MQTT_USER" "$MQTT_PASSWORD"
# The JVM's usual CAs stay trusted beside the test CA (Robolectric fetches over HTTPS).
JAVA_CACERTS="$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')/lib/security/cacerts"
if [ -f "$JAVA_CACERTS" ]; then
    keytool -importkeystore -noprompt -srckeystore "$JAVA_CACERTS" -srcstorepass changeit \
        -destkeystore truststore.p12 -deststoretype PKCS12 -deststorepass "$STORE_PASSWORD" >/dev/null 2>&1
fi
keytool -importcert -noprompt -alias allarix-test-ca -file ca.crt \
    -keystore truststore.p12 -storetype PKCS12 -storepass "$STORE_PASSWORD" >/dev/null 2>&1

cat > mosquitto.conf <<CONF
per_listener_settings false
allow_anonymous false
password_file $DIR/passwd
user $(id -un)
pid_file $DIR/mosquitto.pid
log_dest file $DIR/mosquitto.log
listener $PORT 127.0.0.1
cafile $DIR/ca.crt
certfile $DIR/server.crt
keyfile $DIR/server.key
CONF

cat > mqtt.properties <<PROPS
allarix.mqtt.uris=ssl://127.0.0.1:$PORT
allarix.mqtt.username=$MQTT_USER
allarix.mqtt.password=$MQTT_PASSWORD
javax.net.ssl.trustStore=$DIR/truststore.p12
javax.net.ssl.trustStorePassword=$STORE_PASSWORD
javax.net.ssl.trustStoreType=PKCS12
PROPS
sed 's/^/-D/' mqtt.properties | tr '\n' ' ' > jvm.opts

mosquitto -d -c "$DIR/mosquitto.conf"
for _ in $(seq 100); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then
        echo "mosquitto listening on ssl://127.0.0.1:$PORT (settings in $DIR/mqtt.properties)"
        exit 0
    fi
    sleep 0.1
done
echo "mosquitto did not start; see $DIR/mosquitto.log" >&2
exit 1
