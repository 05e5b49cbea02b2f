#!/usr/bin/env bash
# build-native.sh JAVA_HOME SRC_DIR OUT_DIR: builds the app's JNI libraries with gcc into OUT_DIR: each
# SRC_DIR/lib<name>.c becomes lib<name>.so, with the extra gcc arguments of an optional lib<name>.libs
# (shared sources, include dirs, link flags; paths relative to SRC_DIR).
set -e
jh="$1"; src="$2"; out="$3"
mkdir -p "$out"
out=$(cd "$out" && pwd)
[ -d "$src" ] || exit 0
cd "$src"
cflags="-shared -fPIC -fvisibility=hidden -O2 -Wall -I$jh/include -I$jh/include/linux -I."
for f in lib*.c; do
  [ -e "$f" ] || continue
  lib=$(basename "$f" .c)
  gcc $cflags -o "$out/$lib.so" "$f" $(cat "$lib.libs" 2>/dev/null)
done
