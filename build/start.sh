#!/usr/bin/env bash
# The start command: runs EyeGuide CF in Robolectric, as a device would start it, and prints the screen it reaches.
#
#   bash build/start.sh [--with-pack] [--port N]
#
# 1. Builds what is needed (mvn -o test-compile, no clean) when a source is newer than the last build or the
#    server's address changed: the shipped urlconfig.plist names the server stand-in's address.
# 2. Starts the server stand-in (java stubs/server/EyeGuideServer.java) on 127.0.0.1:N (default: the port of
#    EGCF_SERVER, else 8765). With --with-pack it offers the sample content pack (target/packs, made from
#    stubs/server/sample-pack.sql: exhibitors, lectures, products...), which the program installs through its own
#    update path.
# 3. Runs the program (src/test/java/.../StartProgram.java) from the launcher activity of the manifest, with the
#    Application the manifest names; lets its background work finish and prints the screen it reaches: the activity,
#    its title, tab labels, visible texts and the pages its web views load. With --with-pack it then opens the
#    exhibitor list (A-Z) and prints it too.
# 4. Stops the server. The server's log is target/start-server.log.
set -euo pipefail
cd "$(dirname "$0")/.."

with_pack=false
port=""
while [ $# -gt 0 ]; do
  case "$1" in
    --with-pack) with_pack=true ;;
    --port) port="$2"; shift ;;
    *) echo "usage: bash build/start.sh [--with-pack] [--port N]" >&2; exit 2 ;;
  esac
  shift
done
if [ -z "$port" ]; then
  port=$(echo "${EGCF_SERVER:-}" | sed -n 's#^http://[^:/]*:\([0-9]*\).*#\1#p')
  port=${port:-8765}
fi
export EGCF_SERVER="http://127.0.0.1:$port"

# 1. build
stamp=target/.start-stamp
main_class=target/test-classes/de/teldatix/android/eyeguidecf/StartProgram.class
if [ ! -f "$stamp" ] || [ ! -f "$main_class" ] || [ "$(cat "$stamp")" != "$EGCF_SERVER" ] \
    || [ -n "$(find pom.xml src stubs build -newer "$stamp" -type f -print -quit)" ]; then
  echo "== building (mvn -o test-compile)"
  # (sed: this Maven ends its quiet output with colour codes)
  mvn -q -B -o test-compile 2>&1 | sed -e 's/\x1b\[[0-9;]*m//g' -e '/^$/d'
  mvn -q -B -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start-classpath.txt 2>&1 \
      | sed -e 's/\x1b\[[0-9;]*m//g' -e '/^$/d'
  echo "$EGCF_SERVER" > "$stamp"
fi

# 2. the server stand-in
run=$(mktemp -d)
mkdir -p "$run/packs" "$run/data"
if $with_pack; then
  cp target/packs/data_*.zip "$run/packs/"
fi
java stubs/server/EyeGuideServer.java --port "$port" --packs "$run/packs" --data "$run/data" \
    > target/start-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true; wait $server 2>/dev/null || true; rm -rf "$run"' EXIT
for _ in $(seq 1 150); do
  grep -q 'server stand-in on' target/start-server.log 2>/dev/null && break
  if ! kill -0 $server 2>/dev/null; then
    echo "the server stand-in did not start (port $port in use?):" >&2
    cat target/start-server.log >&2
    exit 1
  fi
  sleep 0.2
done
echo "== server stand-in on $EGCF_SERVER$($with_pack && echo ', offering the sample pack')"

# 3. the program
java -Drobolectric.usePreinstrumentedJars=false -Xmx3g -Degcf.exhibitors=$with_pack \
    -cp "target/test-classes:target/classes:$(cat target/start-classpath.txt)" \
    de.teldatix.android.eyeguidecf.StartProgram 2>&1 | grep -v 'requires Java 21'
