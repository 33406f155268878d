#!/bin/sh
# Stand-in for the engine's SpeedTest.ps1, in POSIX sh: runs under the PowerShell stand-in and prints
# JSON lines for the desktop. Plans the paths of speed.tsv, then per path measures with curl the
# latency (time to first byte of a HEAD), the download (GET) and the upload (PUT of 8 MiB of zeros),
# and counts each interface's bytes in /proc/net/dev meanwhile. One run at a time: the lock on
# runtime/speed.lock goes with the last of its processes.
cd "$(dirname "$0")" || exit 1
mkdir -p runtime
exec 9>runtime/speed.lock
flock -n 9 || { echo '{"event": "error", "issue": "AlreadyRunning"}'; exit 1; }
# Fields are split on the unit separator that tabs become, as tabs would merge empty fields.
unit=$(printf '\037')
paths=$(grep -v '^#' speed.tsv | tr '\t' "$unit")

quote() { printf '"%s"' "$(printf '%s' "$1" | sed 's/\\/\\\\/g; s/"/\\"/g')"; }
host() { host=${1#*://} && host=${host%%/*} && echo "${host%:*}"; }
counters() { awk 'NR > 2 { sub(":", " "); print $1, $2, $10 }' /proc/net/dev; }
# Each interface's bytes since the counters given in $1.
traffic() {
    counters | BEFORE=$1 awk 'BEGIN { n = split(ENVIRON["BEFORE"], lines, "\n")
            for (i = 1; i <= n; i++) { split(lines[i], f, " "); received[f[1]] = f[2]; sent[f[1]] = f[3] } }
        { printf "%s{\"name\": \"%s\", \"received\": %.0f, \"sent\": %.0f}", (NR > 1 ? ", " : ""), $1, $2 - received[$1], $3 - sent[$1] }'
}
zeros() { head -c 8388608 /dev/zero; }
# Announces and runs one phase: $1 phase, $2 curl's figure, $3 what feeds curl, then curl's arguments.
# Keeps the figure in value, or the first failing phase's issue.
phase() {
    printf '{"event": "phase", "id": %s, "phase": "%s"}\n' "$(quote "$id")" "$1"
    figure=$2 feed=$3
    shift 3
    out=$($feed | curl -s -o /dev/null --connect-timeout 10 -w "%{http_code} %{$figure}" "$@")
    code=$? http=${out%% *} value=${out#* }
    if [ $code -eq 28 ]; then failure=Timeout
    elif [ $code -ne 0 ]; then failure=Curl$code
    elif [ "$http" -ge 400 ]; then failure=HTTP$http
    else return 0; fi
    issue=${issue:-$failure}
    return 1
}

plan= direct=
while IFS="$unit" read -r id kind name url; do
    [ -n "$id" ] || continue
    plan="$plan${plan:+, }{\"id\": $(quote "$id"), \"kind\": $(quote "$kind"), \"name\": $(quote "$name")}"
    [ "$kind" != Direct ] || direct=${direct:-$(host "$url")}
done <<EOF
$paths
EOF
echo "{\"event\": \"plan\", \"paths\": [$plan]}"

while IFS="$unit" read -r id kind name url; do
    [ -n "$id" ] || continue
    before=$(counters) fields= issue=
    phase Latency time_starttransfer true -m 15 -I "$url" \
        && fields="$fields, \"latency\": $(awk "BEGIN { printf \"%.1f\", $value * 1000 }")"
    phase Download speed_download true -m 60 "$url" \
        && fields="$fields, \"down\": $(awk "BEGIN { printf \"%.3f\", $value * 8 / 1000000 }")"
    phase Upload speed_upload zeros -m 60 -X PUT -H Expect: --data-binary @- "$url" \
        && fields="$fields, \"up\": $(awk "BEGIN { printf \"%.3f\", $value * 8 / 1000000 }")"
    if [ "$kind" = Direct ]; then exit=Direct
    elif [ "$(host "$url")" = "$direct" ]; then exit=Same
    else exit=Different; fi
    echo "{\"event\": \"result\", \"id\": $(quote "$id")$fields, \"issue\": $(quote "$issue"), \"exit\": \"$exit\", \"traffic\": [$(traffic "$before")]}"
done <<EOF
$paths
EOF
echo '{"event": "done"}'
