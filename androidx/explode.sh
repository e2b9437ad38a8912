#!/usr/bin/env bash
# Unpacks what pom.xml copied: each AAR whole under target/exploded (main) or target/exploded-test,
# and the classes of every AAR (classes.jar, libs/*.jar) and plain jar into target/classes, the test
# libraries' too (a reactor run to `test` packages no jar of its own). Then fixes the AARs' res where
# Debian's aapt 1 (API 29) fails: the <id name="x"/> shorthand, attributes newer than API 29
# (android:lStar, android:clipToOutline) and glance's -v31 references to @android:color/system_* and
# @android:dimen/system_app_widget_background_radius (their defaults outside -v31 stay).
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf exploded exploded-test classes
mkdir -p exploded exploded-test classes
unpack() { # file, exploded dir, classes dir
    case "$1" in
        *.aar)
            local d="$2/$(basename "$1" .aar)"
            mkdir -p "$d" && unzip -qo "$1" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                [ -f "$j" ] && unzip -qo "$j" -d "$3"
            done ;;
        *.jar) unzip -qo "$1" -d "$3" ;;
    esac
    return 0
}
for f in aar/main/*; do unpack "$f" exploded classes; done
for f in aar/test/*; do unpack "$f" exploded-test classes; done
find classes -name module-info.class -delete
rm -rf classes/META-INF/*.SF classes/META-INF/*.RSA

find exploded -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/android:(lStar|clipToOutline)/d' {} +
find exploded -path '*/res/*-v31*/*.xml' -exec sed -i -E \
    -e '/@android:(color\/system_|dimen\/system_app_widget_background_radius)/d' {} +
find exploded -path '*/res/drawable*-v31*' -prune -exec rm -rf {} +
