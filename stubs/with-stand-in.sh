#!/usr/bin/env bash
# Stand-in runner: builds (if needed) and starts the stand-in for the NorreDex Supabase backend and release host
# (stubs/, not part of the app), runs the given command, stops the stand-in and exits with the command's status.
#   bash stubs/with-stand-in.sh <command...>
# Writes, relative to the repository root: target/stand-in/stand-in.log (its log, incl. `device-code <email> <code>`),
# target/stand-in/hosts (-Djdk.net.hosts.file), target/stand-in/truststore.p12 (-Djavax.net.ssl.trustStore,
# password "stand-in"). Release files are served from $STAND_IN_RELEASE_DIR (default target/stand-in/release).
set -u
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
out="$root/target/stand-in"
jar="$root/stubs/target/stand-in.jar"
release="${STAND_IN_RELEASE_DIR:-$out/release}"

if [ ! -f "$jar" ] || [ -n "$(find "$root/stubs/src" "$root/stubs/pom.xml" -newer "$jar" -print -quit)" ]; then
  mvn -q -f "$root/stubs/pom.xml" package || { echo "stand-in: build failed" >&2; exit 1; }
fi

mkdir -p "$out"
rm -f "$out/hosts" "$out/truststore.p12"
java -jar "$jar" "$out" "$root/stubs/seed.json" "$release" > "$out/stand-in.log" 2>&1 &
pid=$!
trap 'kill "$pid" 2>/dev/null; wait "$pid" 2>/dev/null' EXIT

for _ in $(seq 1 120); do
  if ! kill -0 "$pid" 2>/dev/null; then
    echo "stand-in: exited during start; log follows" >&2
    cat "$out/stand-in.log" >&2
    exit 1
  fi
  if grep -q '^stand-in ready' "$out/stand-in.log" && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    break
  fi
  sleep 0.5
done
grep -q '^stand-in ready' "$out/stand-in.log" || { echo "stand-in: not answering on 127.0.0.1:443" >&2; exit 1; }

"$@"
status=$?
exit $status
