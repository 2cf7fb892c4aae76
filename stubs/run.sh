#!/usr/bin/env bash
# Starts the bot against the Discord stand-in (stubs/discord/DiscordStandIn.java) and the local MariaDB.
# The stand-in runs in the foreground: type "CHANNEL TEXT" lines into it; Ctrl-D ends it and the bot.
# The bot's output goes to target/bot.log.
set -eu
cd "$(dirname "$0")/.."
bash db/setup.sh
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
PROXY_PORT="${PROXY_PORT:-18443}"
KEYSTORE=target/discord-standin.p12
(
    # Waits for the stand-in (and its keystore) before the bot's JVM opens its first TLS connection.
    until [ -f "$KEYSTORE" ] && (exec 3<>"/dev/tcp/127.0.0.1/$PROXY_PORT") 2>/dev/null; do sleep 1; done
    exec java -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$PROXY_PORT" \
        -Djavax.net.ssl.trustStore="$KEYSTORE" -Djavax.net.ssl.trustStorePassword=standin \
        -Ddb.url="jdbc:mysql://127.0.0.1:3306/ArtificialAutism?useLegacyDatetimeCode=false&serverTimezone=UTC" \
        -Ddb.user=ArtificialAutism -Ddb.password="${DB_PASSWORD:-ArtificialAutismLocal}" \
        -cp "target/classes:$(cat target/classpath.txt)" PresentationLayer.DiscordHandler
) > target/bot.log 2>&1 &
BOT=$!
trap 'kill $BOT 2>/dev/null || true' EXIT
echo "Bot starting in the background (log: target/bot.log); it answers once the models are loaded (about 30 s)."
java -Dstandin.proxyPort="$PROXY_PORT" -Dstandin.keystore="$KEYSTORE" stubs/discord/DiscordStandIn.java
