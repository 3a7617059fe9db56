#!/usr/bin/env bash
# Unpacks every AAR that Maven copied, then runs Debian's aapt over the app's and the AARs'
# resources: R.java for each package, and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r"
res_args=()
packages=()
for f in "$t"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  mkdir -p "$t/aar/$name"
  (cd "$t/aar/$name" && jar xf "../../aar-files/$name.aar")
  d="$t/aar/$name"
  if [ -d "$d/res" ]; then
    # aapt 10 (API 29) knows neither <id name=.../> nor android:lStar.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' || true
    grep -rl 'android:lStar' "$d/res" | xargs -r sed -i '/android:lStar/d' || true
    res_args+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" --extra-packages "$extra" \
  -F "$t/resources.ap_"
