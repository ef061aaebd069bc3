#!/usr/bin/env bash
# Builds Lecy and runs it under Robolectric.
#   ./build.sh test           build, then run the tests
#   ./build.sh start SCRIPT   start MainActivity and play the web page's part from SCRIPT (JSON lines)
#   ./build.sh compile        build only
# Capacitor comes from npm, the AARs from Maven (profile aars); their classes are joined into
# build/aar-classes.jar and all resources are compiled by Debian's aapt into build/gen (R) and
# build/resources.ap_, which Robolectric reads through build/test-config.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD/build
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

prepare() {
    [ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --no-audit --no-fund
    if [ ! -f "$B/aar-classes.jar" ] || [ pom.xml -nt "$B/aar-classes.jar" ]; then
        rm -rf "$B/aar" "$B/classes"
        mvn -B -q -Paars dependency:copy-dependencies -DincludeTypes=aar -DoutputDirectory="$B/aar" -Dmdep.prependGroupId=true
        mkdir -p "$B/classes"
        for aar in "$B"/aar/*.aar; do
            dir=${aar%.aar}
            unzip -q -o "$aar" -d "$dir"
            for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
                [ -f "$jar" ] && unzip -q -o "$jar" -d "$B/classes"
            done
            # aapt 1 reads <item type="id"> but not the short <id> tag some AARs use.
            # Nor percentages as dimensions (Material's M3 corner sizes, which this app doesn't use).
            [ -d "$dir/res/values" ] && sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' \
                -e 's/>[0-9.]*%<\/dimen>/>0dp<\/dimen>/' "$dir"/res/values/*.xml
            # aapt 1 knows the platform up to API 29: drop the resources kept for API 31 and later.
            rm -rf "$dir"/res/*-v3[0-9]*
        done
        rm -rf "$B/classes/META-INF"
        (cd "$B/classes" && jar cf "$B/aar-classes.jar" .)
    fi
    resources
}

resources() {
    local res=(-S src/main/res) packages=() dir pkg
    for dir in node_modules/@capacitor/android/capacitor/src/main node_modules/@capacitor/splash-screen/android/src/main "$B"/aar/*/; do
        [ -f "$dir/AndroidManifest.xml" ] || continue
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        # Capacitor and its plugins name their package in the Gradle build's namespace.
        [ -n "$pkg" ] || pkg=$(sed -n 's/.*namespace "\([^"]*\)".*/\1/p' "$dir/../../build.gradle")
        packages+=("$pkg")
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
    # Material 1.6.0's time-picker layouts name these before aapt 1 has seen them; declared for the
    # build only.
    mkdir -p "$B/fixes/values"
    cat > "$B/fixes/values/ids.xml" <<'XML'
<resources>
    <item name="material_timepicker_ok_button" type="id"/>
    <item name="material_clock_period_am_button" type="id"/>
    <attr name="barrierMargin" format="dimension"/>
</resources>
XML
    rm -rf "$B/gen" "$B/assets" && mkdir -p "$B/gen" "$B/assets"
    cp -r node_modules/@capacitor/android/capacitor/src/main/assets/. src/main/assets/. "$B/assets/"
    # Robolectric's binary resource mode reads the assets from resources.ap_, as from an APK.
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
        "${res[@]}" -S "$B/fixes" -A "$B/assets" -J "$B/gen" -F "$B/resources.ap_" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")"
    mkdir -p "$B/test-config/com/android/tools"
    cat > "$B/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_custom_package=cc.garterex.lecy
PROPS
}

case "${1:-test}" in
    compile) prepare; mvn -B -q test-compile ;;
    test) prepare; mvn -B test ;;
    start) prepare; mvn -B -q test -Dtest=LecyConsole -Dsurefire.failIfNoSpecifiedTests=false -Dlecy.script="$(realpath "${2:?script file}")" ;;
    *) echo "usage: $0 [test|compile|start SCRIPT]" >&2; exit 2 ;;
esac
