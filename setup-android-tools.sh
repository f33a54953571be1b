#!/usr/bin/env bash
# Debian packages the Maven build shells out to: aapt (Android 10 aapt1),
# the API-29 framework-res.apk it compiles against, and unzip for the .aar files.
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi
