#!/usr/bin/env bash
# Stand-in for the core and Java download servers: zips of the Debian-installed cores and a
# jlink-made Java (java.tar.gz) in DIR, served on 127.0.0.1:PORT.
# Usage: stubs/download-server.sh [PORT [DIR]] (default 8765 /tmp/teltabex-downloads)
set -eu
dir=$(realpath -m "${2:-/tmp/teltabex-downloads}")
jdk=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk-* | tail -n 1)}
mkdir -p "$dir" && rm -rf "$dir/jre"
for core in /usr/lib/*/libretro/*_libretro.so; do
    "$jdk/bin/jar" -cMf "$dir/${core##*/}.zip" -C "${core%/*}" "${core##*/}"
done
"$jdk/bin/jlink" --add-modules java.base,java.desktop --strip-debug --output "$dir/jre"
tar -czf "$dir/java.tar.gz" -C "$dir" jre && rm -rf "$dir/jre"
exec "$jdk/bin/jwebserver" -b 127.0.0.1 -p "${1:-8765}" -d "$dir"
