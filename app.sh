#!/bin/bash
# bash app.sh test   installs what is missing, starts the chat server, builds and runs the tests
# bash app.sh start  the same installs and chat server, then starts the app as Android would (AppStart)
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || ! command -v prosody >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res prosody >/dev/null
fi
bash stubs/chat-server.sh
case "${1:-test}" in
	test) mvn -B test ;;
	start) mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ;;
	*) echo "usage: bash app.sh test|start" >&2; exit 2 ;;
esac
