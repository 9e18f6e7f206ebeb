-- Prosody's config for local runs and CI: host localhost with a MUC component, data and certificate under
-- /tmp/prosody (see README).
run_as_root = true
pidfile = "/tmp/prosody/prosody.pid"
data_path = "/tmp/prosody"
log = { info = "/tmp/prosody/prosody.log" }
certificates = "/tmp/prosody"

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "posix" }
authentication = "internal_hashed"

VirtualHost "localhost"

Component "muc.localhost" "muc"
