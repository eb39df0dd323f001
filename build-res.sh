#!/usr/bin/env bash
# Run by the pom at generate-sources, from target/: unpacks each AAR's classes onto the class path and
# makes R.java (for the app and every library package) plus resources.ap_ with aapt.
set -e
mkdir -p classes aar-res generated-sources/r
libs=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
    unzip -qo "$aar" classes.jar -d "aar-res/$name"
    unzip -qo "aar-res/$name/classes.jar" -d classes
  fi
  if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "aar-res/$name"
    libs+=(-S "aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${libs[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --extra-packages "$extra" -F resources.ap_
