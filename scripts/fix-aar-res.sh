#!/usr/bin/env bash
# Makes an AAR's res/ (written by aapt2) readable for aapt v1.
set -e
res="$1"
[ -d "$res" ] || exit 0
find "$res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' \
  -e '/<declare-styleable/,/<\/declare-styleable>/ { /<attr[^>]*name="android:/ s# format="[^"]*"##g }'
