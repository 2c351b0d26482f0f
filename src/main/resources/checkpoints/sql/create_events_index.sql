CREATE INDEX IF NOT EXISTS events_type_name_time ON events (event_type, name, timestamp_ms)
