#!/usr/bin/env bash
# Starts two stand-ins for the jSA radio (stubs/device/Device.java) in the network
# namespace jsa-dev, reached from this machine through a veth pair:
#   this side 10.231.0.1/29
#   10.231.0.2  current firmware (201601271533)
#   10.231.0.3  older firmware (201501010000): jSA updates it, and it restarts on the new release
# Both show carriers at 915 and 2437 MHz and a GPS position. Run again, it restarts
# them; it returns once both listen. Needs root and iproute2.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
ns=jsa-dev

if ip netns list | grep -qw "$ns"; then
	ip netns pids "$ns" | xargs -r kill 2>/dev/null || true
	ip netns del "$ns"
fi
ip link del jsa-host 2>/dev/null || true
ip netns add "$ns"
ip link add jsa-host type veth peer name jsa-dev0
ip link set jsa-dev0 netns "$ns"
ip addr add 10.231.0.1/29 dev jsa-host
ip link set jsa-host up
ip netns exec "$ns" ip link set lo up
ip netns exec "$ns" ip addr add 10.231.0.2/29 dev jsa-dev0
ip netns exec "$ns" ip addr add 10.231.0.3/29 dev jsa-dev0
ip netns exec "$ns" ip link set jsa-dev0 up

start() {
	ip netns exec "$ns" setsid java -Djava.net.preferIPv4Stack=true "$here/Device.java" --bind "$1" --release "$2" \
		--carrier 915 --carrier 2437 --gps 45.4215,-75.6972,70,9 \
		> "/tmp/jsa-device-$1.log" 2>&1 < /dev/null &
}
start 10.231.0.2 201601271533
start 10.231.0.3 201501010000

for i in $(seq 1 300); do
	n=$(ip netns exec "$ns" ss -uln | grep -cE '10\.231\.0\.[23]:(8889|8988)' || true)
	[ "$n" -eq 4 ] && { echo "device stand-ins listening on 10.231.0.2 and 10.231.0.3"; exit 0; }
	sleep 0.2
done
echo "device stand-ins did not start; see /tmp/jsa-device-*.log" >&2
exit 1
