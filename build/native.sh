#!/usr/bin/env bash
# Builds the native library "music" with g++ against libsndfile and SoundTouch.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
g++ -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  "$base/src/main/cpp/music.cpp" -o "$out/libmusic.so" -lsndfile -lSoundTouch
