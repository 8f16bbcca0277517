#!/usr/bin/env bash
# Links the app's, Capacitor's and the androidx AARs' resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and writes the libraries' R classes; puts the AARs'
# classes into target/classes. Run by Maven at generate-sources, after copy-dependencies.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/assets" "$target/generated-sources/r" "$target/classes"
cp -r "$capacitor/assets/." "$target/assets/"
res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no <id> tag in values files, and API 29's framework lacks android:lStar.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$packages"
# The app keeps its own hand-written R.
rm "$target/generated-sources/r/br/com/teldabex/app/R.java"
# androidx.core's code reads the removed attribute's index: it gets the index of its own lStar.
sed -i -E 's/(public static final int ColorStateListItem_lStar = ([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/' \
  "$target/generated-sources/r/androidx/core/R.java"
