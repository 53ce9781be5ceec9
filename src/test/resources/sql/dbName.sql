{sql.resolveSQL(new org.json.JSONObject('{"postgresql": "select ''pg'' db", "mariadb": "select ''maria'' db"}'))}
