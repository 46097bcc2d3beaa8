-- Prosody configuration for the XMPP server the app logs in to, on this machine. start.sh fills in @DIR@,
-- @DOMAIN@, @COMPONENT@, @C2S_PORT@, @COMPONENT_PORT@ and @SECRET@ and runs prosody from the copy it writes.
daemonize = false
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log"; error = "@DIR@/prosody.err" }

interfaces = { "127.0.0.1" }
c2s_ports = { @C2S_PORT@ }
component_ports = { @COMPONENT_PORT@ }
component_interface = "127.0.0.1"
s2s_ports = {}

modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "presence"; "message"; "iq" }
modules_disabled = { "s2s"; "offline" }
c2s_require_encryption = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "@DOMAIN@"
    ssl = { key = "@DIR@/domain.key"; certificate = "@DIR@/domain.crt" }

Component "@COMPONENT@"
    component_secret = "@SECRET@"
