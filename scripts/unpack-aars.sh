#!/usr/bin/env bash
# unpack-aars.sh JAR_TOOL FILES_DIR AAR_DIR CLASSES_DIR: unzips each AAR once, fixes its res for aapt v1
# and extracts its classes into CLASSES_DIR.
set -e
jar="$1"; files="$2"; aars="$3"; classes="$4"
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$aars" "$classes"
[ -d "$files" ] || exit 0
extract() { # archive dir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$jar" xf "$1"); fi
}
for f in "$files"/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar); dir="$aars/$name"
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; extract "$f" "$dir"
    "$here/fix-aar-res.sh" "$dir/res"
    touch "$dir/.unpacked"
  fi
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] && extract "$(cd "$(dirname "$j")" && pwd)/$(basename "$j")" "$classes"
  done
done
rm -rf "$classes/META-INF/"*.kotlin_module.bak 2>/dev/null || true
