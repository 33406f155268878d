#!/bin/sh
# Stand-in for the engine's worker, Watchdog.ps1, in POSIX sh: it runs under the PowerShell stand-in
# and writes the files of runtime/ that the desktop reads, each naming its own pid. Each second:
# with runtime/pause there it writes Paused; else it runs a manual check when runtime/check-now is
# there, or every 30 s samples the adapters of adapters.tsv into wifi.json and checks the
# endpoints of endpoints.tsv with curl.
cd "$(dirname "$0")" || exit 1
mkdir -p runtime
# Fields are split on the unit separator that tabs become, as tabs would merge empty fields.
unit=$(printf '\037')
cycle=30 last=0 paused= connected=0

now() { date +%Y-%m-%dT%H:%M:%S.%N%:z; }
at() { date -d "@$1" +%Y-%m-%dT%H:%M:%S%:z; }
rows() { tr '\t' "$unit" <"$1"; }
quote() { printf '"%s"' "$(printf '%s' "$1" | sed 's/\\/\\\\/g; s/"/\\"/g')"; }
# Files are replaced whole, so the desktop never reads one half written.
replace() { printf '%s\n' "$2" >"runtime/$1.$$" && mv -f "runtime/$1.$$" "runtime/$1"; }
status() {
    replace status.json "{\"state\": \"$1\", \"reason\": \"$2\", \"time\": \"$(now)\", \"next\": \"$3\", \"pid\": $$, \"rechecks\": 0, \"limit\": 0}"
}

sample() {
    adapters= connected=0 state=Error
    if [ -r adapters.tsv ]; then
        state=Ready
        while IFS="$unit" read -r id name description input profile signal profiles; do
            case $id in '' | '#'*) continue ;; esac
            choice=$(cat "runtime/wifi-$id.choice" 2>/dev/null)
            next=null
            case $input in
                Connected) action=Connected connected=$((connected + 1)) ;;
                Associating | Authenticating | Discovering | Disconnecting | NotReady | Missing | RadioOff | RadioUnknown) action=$input ;;
                *)
                    if [ -e runtime/observe ] || [ "$choice" = off ]; then action=Observe
                    elif [ -n "$profiles" ]; then
                        action=Retry next=$(quote "$(at $((last + cycle)))")
                        case $choice in profile:*) profile=${choice#profile:} ;; *) profile=${profiles%%,*} ;; esac
                    else action=SelectProfile; fi ;;
            esac
            names= rest=$profiles
            while [ -n "$rest" ]; do
                names="$names${names:+, }$(quote "${rest%%,*}")"
                case $rest in *,*) rest=${rest#*,} ;; *) rest= ;; esac
            done
            adapters="$adapters${adapters:+, }{\"id\": $(quote "$id"), \"name\": $(quote "$name"), \"description\": $(quote "$description"), \"state\": $(quote "$input"), \"action\": \"$action\", \"profile\": $(quote "$profile"), \"signal\": ${signal:-0}, \"profiles\": [$names], \"choice\": $(quote "$choice"), \"limited\": false, \"next\": $next}"
        done <<EOF
$(rows adapters.tsv)
EOF
    fi
    replace wifi.json "{\"pid\": $$, \"state\": \"$state\", \"sampled\": \"$(now)\", \"next\": \"$(at $((last + cycle)))\", \"adapters\": [$adapters]}"
}

check() {
    event=$1 checks= listed= passed=
    status Checking "" ""
    while IFS="$unit" read -r name transport url; do
        case $name in '' | '#'*) continue ;; esac
        out=$(curl -s -o /dev/null -m 5 -w '%{http_code} %{time_total}' "$url")
        code=$?
        set -- $(printf '%s' "$out" | awk '{ printf "%d %d", $1, $2 * 1000 }')
        if [ $code -eq 0 ] && [ "$1" -ge 200 ] && [ "$1" -lt 400 ]; then category=OK
        elif [ $code -eq 0 ]; then category=HTTP
        elif [ $code -eq 28 ]; then category=Timeout
        else category=Unreachable; fi
        listed="$listed $transport"
        [ $category = OK ] && passed="$passed $transport "
        checks="$checks${checks:+, }{\"endpoint\": $(quote "$name"), \"transport\": $(quote "$transport"), \"category\": \"$category\", \"ms\": ${2:-0}, \"http\": ${1:-0}}"
    done <<EOF
$(rows endpoints.tsv)
EOF
    printf '{"event": "%s", "time": "%s", "checks": [%s]}\n' "$event" "$(now)" "$checks" >>runtime/watchdog.jsonl
    state=Healthy reason=
    for transport in $listed; do
        case "$passed" in *" $transport "*) ;; *) state=Recovering ;; esac
    done
    [ $connected -gt 0 ] || reason=PhysicalNetwork
    status $state "$reason" "$(at $((last + cycle)))"
}

while :; do
    if [ -e runtime/pause ]; then
        [ -n "$paused" ] || status Paused "" ""
        paused=1
    else
        # Back from a pause, the next cycle runs at once.
        [ -z "$paused" ] || last=0
        paused=
        if [ -e runtime/check-now ]; then
            check manual-probe
            rm -f runtime/check-now
        elif [ $(($(date +%s) - last)) -ge $cycle ]; then
            last=$(date +%s)
            sample
            check probe
        fi
    fi
    sleep 1
done
