// The app's backend: the real parse-server on PostgreSQL, on this machine only.
// Seeds the "Test" class from seed.json when it is empty, so starting twice adds no rows.
const express = require('express');
const { ParseServer } = require('parse-server');
const seed = require('./seed.json');

const port = 1337;
const serverURL = `http://127.0.0.1:${port}/parse`;
const config = {
  databaseURI: process.env.DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/bbcenglish',
  appId: 'bbcenglish',
  clientKey: 'bbcenglish-client',
  masterKey: 'bbcenglish-master',
  serverURL,
};

async function seedTests() {
  const headers = {
    'X-Parse-Application-Id': config.appId,
    'X-Parse-Master-Key': config.masterKey,
    'Content-Type': 'application/json',
  };
  const found = await fetch(`${serverURL}/classes/Test?limit=1`, { headers }).then((r) => r.json());
  if (found.results && found.results.length > 0) return;
  const blank = {};
  for (const key of ['summary', 'transcript', 'vocabulary', 'exercise', 'video', 'answers', 'urls']) blank[key] = '';
  for (const row of seed) {
    const body = { ...blank, ...row, postedDate: { __type: 'Date', iso: row.postedDate } };
    await fetch(`${serverURL}/classes/Test`, { method: 'POST', headers, body: JSON.stringify(body) });
  }
  console.log(`seeded ${seed.length} Test rows`);
}

(async () => {
  const server = new ParseServer(config);
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  app.use('/files', express.static(`${__dirname}/files`));
  app.listen(port, '127.0.0.1', async () => {
    await seedTests();
    console.log(`parse-server running on ${serverURL}`);
  });
})();
