{"configCode": "cloudconfig.example.com", "version": 1, "rows": [{"area": "SG", "host": "cfg-sg.example.net"}]}
