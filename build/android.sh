#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes go into target/classes, the test
# ones into target/test-classes), then links the app's resources with those of the AARs: makes
# com.mirivio.android.tw.R and the R classes of each AAR package that has resources
# (target/generated-sources/r), and the resource apk that Robolectric loads (target/resources.ap_).
# Called by the build; args: target dir, framework-res.apk.
set -eu
target=$1; framework=$2; root=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-classes"
for f in "$target"/aars/*.aar; do
  d=$target/aar/$(basename "$f" .aar)
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && unzip -qo "$f")
  case $(basename "$f") in androidx.test.*) out=$target/test-classes ;; *) out=$target/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qn "$j" -d "$out" || true; done
done
rm -rf "$gen"; mkdir -p "$gen"
args=(); pkgs=()
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
extra=com.mirivio.android:$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${args[@]}" -A "$root/src/main/assets" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
