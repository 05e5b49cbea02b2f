#!/usr/bin/env bash
# Installs the Debian tools the build needs (aapt, framework-res, unzip, gcc, libavcodec); idempotent.
set -e
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v unzip >/dev/null || need="$need unzip"
command -v gcc >/dev/null || need="$need gcc"
[ -f /usr/include/x86_64-linux-gnu/libavcodec/avcodec.h ] || [ -f /usr/include/aarch64-linux-gnu/libavcodec/avcodec.h ] \
  || need="$need libavcodec-dev"
[ -z "$need" ] && exit 0
if [ "$(id -u)" != 0 ]; then
  echo "missing:$need -- run as root: apt-get update && apt-get install -y$need" >&2
  exit 1
fi
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q --no-install-recommends $need
