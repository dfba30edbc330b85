#!/usr/bin/env python3
# Answers a form with the values it was sent, from the query or the post body.
import os, sys, html, urllib.parse
body = sys.stdin.read(int(os.environ.get("CONTENT_LENGTH") or 0))
fields = urllib.parse.parse_qsl(os.environ.get("QUERY_STRING", "") + "&" + body, keep_blank_values=True)
print("Content-Type: text/html\n\n<html><head><title>Sent</title></head><body>")
for name, value in fields:
    print("<p>%s=%s</p>" % (html.escape(name), html.escape(value)))
print("</body></html>")
