CREATE TABLE IF NOT EXISTS jsapiticket (ticket VARCHAR(512), expiresin BIGINT);
