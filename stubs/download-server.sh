#!/usr/bin/env bash
# Stand-in for the two download servers (the core buildbot and the Java download): puts a zip of
# each core installed from Debian (NAME_libretro.so.zip) and a Java runtime made with jlink
# (java.tar.gz) in DIR, then serves DIR on 127.0.0.1:PORT with the JDK's jwebserver until stopped.
# Usage: stubs/download-server.sh [PORT] [DIR]   (defaults: 8765, /tmp/teltabex-downloads)
set -euo pipefail
port=${1:-8765}
dir=$(realpath -m "${2:-/tmp/teltabex-downloads}")
jdk=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-*-jdk-* | sort -V | tail -n 1)}
mkdir -p "$dir"
for core in /usr/lib/*/libretro/*_libretro.so /usr/lib/libretro/*_libretro.so; do
    if [ -f "$core" ]; then
        "$jdk/bin/jar" --create --no-manifest --file "$dir/$(basename "$core").zip" -C "$(dirname "$core")" "$(basename "$core")"
    fi
done
if [ ! -f "$dir/java.tar.gz" ]; then
    rm -rf "$dir/jre"
    "$jdk/bin/jlink" --add-modules java.base,java.desktop --strip-debug --no-man-pages --no-header-files --output "$dir/jre"
    tar -czf "$dir/java.tar.gz" -C "$dir" jre
    rm -rf "$dir/jre"
fi
ls -l "$dir"
exec "$jdk/bin/jwebserver" -b 127.0.0.1 -p "$port" -d "$dir"
