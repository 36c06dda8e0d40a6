#!/bin/bash
# Starts the chat server (Debian's prosody, settings in stubs/prosody.cfg.lua) in the background
# and waits until 127.0.0.1:5222 accepts connections. Does nothing if it is already up.
# Data, pid file and log go to target/prosody/ of this checkout.
set -e
STUBS="$(cd "$(dirname "$0")" && pwd)"
HOME_DIR="${PROSODY_HOME:-$(dirname "$STUBS")/target/prosody}"
up() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
if up; then
	echo "chat server already listening on 127.0.0.1:5222"
	exit 0
fi
mkdir -p "$HOME_DIR/data"
PROSODY_HOME="$HOME_DIR" nohup prosody --config "$STUBS/prosody.cfg.lua" > "$HOME_DIR/console.log" 2>&1 < /dev/null &
for i in $(seq 1 100); do
	if up; then
		echo "chat server listening on 127.0.0.1:5222 (pid $(cat "$HOME_DIR/prosody.pid" 2>/dev/null), log $HOME_DIR/prosody.log)"
		exit 0
	fi
	sleep 0.1
done
echo "chat server did not start; see $HOME_DIR/console.log and $HOME_DIR/prosody.log" >&2
exit 1
