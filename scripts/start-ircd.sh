#!/usr/bin/env bash
# Starts the local IRC server (Debian's InspIRCd) on 127.0.0.1:6667 with scripts/ircd.conf,
# unless something already listens there, and returns once it accepts connections.
set -euo pipefail
cd "$(dirname "$0")"

listening() {
    (exec 3<>/dev/tcp/127.0.0.1/6667) 2>/dev/null
}

if listening; then
    exit 0
fi

if [ ! -x /usr/sbin/inspircd ]; then
    apt-get update
    apt-get install -y inspircd
fi

/usr/sbin/inspircd --config "$PWD/ircd.conf" --runasroot >/dev/null

for _ in $(seq 1 50); do
    if listening; then
        exit 0
    fi
    sleep 0.2
done
echo "inspircd did not start listening on 127.0.0.1:6667" >&2
exit 1
