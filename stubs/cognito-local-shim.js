// A shim beside a stand-in, not part of the program: starts cognito-local (the npm registry's
// Cognito user pool stand-in) on a port of its own and answers in front of it, bridging what it
// lacks of the real service, as the server's AWS user service calls it:
// - the auth flow name ADMIN_NO_SRP_AUTH (it knows ADMIN_USER_PASSWORD_AUTH), and the error
//   NotAuthorizedException for a wrong password;
// - the challenge NEW_PASSWORD_REQUIRED for a user whose password must change (FORCE_CHANGE_PASSWORD),
//   answered by setting the new password;
// - email_verified set alone (it wants email beside it);
// - user names as given (it makes a pool's user names the sub of their email unless told otherwise).
// Its data stays in DIRECTORY/.cognito. Usage: NODE_PATH=<folder holding cognito-local> node cognito-local-shim.js PORT DIRECTORY
const http = require('http');

const fs = require('fs');

fs.mkdirSync(process.argv[3] || '.', { recursive: true });
process.chdir(process.argv[3] || '.');
process.env.PORT = '0';
const CONFIG = '.cognito/config.json';
const config = fs.existsSync(CONFIG) ? JSON.parse(fs.readFileSync(CONFIG)) : {};
config.UserPoolDefaults = { UsernameAttributes: [], ...config.UserPoolDefaults };
fs.mkdirSync('.cognito', { recursive: true });
fs.writeFileSync(CONFIG, JSON.stringify(config));
const PREFIX = 'AWSCognitoIdentityProviderService.';

/** Sends a request to cognito-local: its status and parsed answer. */
function call(port, target, body, headers) {
    return new Promise((resolve, reject) => {
        const data = Buffer.from(JSON.stringify(body));
        const request = http.request({ host: 'localhost', port, method: 'POST', path: '/',
            headers: { ...headers, host: 'localhost:' + port, 'x-amz-target': PREFIX + target, 'content-length': data.length } }, response => {
            const chunks = [];
            response.on('data', chunk => chunks.push(chunk));
            response.on('end', () => {
                const text = Buffer.concat(chunks).toString();
                resolve({ status: response.statusCode, body: text ? JSON.parse(text) : {} });
            });
        });
        request.on('error', reject);
        request.end(data);
    });
}

async function handle(port, target, body, headers) {
    const userOf = (pool, name) => call(port, 'AdminGetUser', { UserPoolId: pool, Username: name }, headers);
    if (target === 'AdminInitiateAuth' && body.AuthFlow === 'ADMIN_NO_SRP_AUTH') {
        const answer = await call(port, target, { ...body, AuthFlow: 'ADMIN_USER_PASSWORD_AUTH' }, headers);
        if (answer.body.__type === 'InvalidPasswordException')
            return { status: 400, body: { __type: 'NotAuthorizedException', message: 'Incorrect username or password.' } };
        if (answer.status === 200 && (await userOf(body.UserPoolId, body.AuthParameters.USERNAME)).body.UserStatus === 'FORCE_CHANGE_PASSWORD')
            return { status: 200, body: { ChallengeName: 'NEW_PASSWORD_REQUIRED', ChallengeParameters: {}, Session: 'new-password' } };
        return answer;
    }
    if (target === 'AdminRespondToAuthChallenge' && body.ChallengeName === 'NEW_PASSWORD_REQUIRED') {
        const name = body.ChallengeResponses.USERNAME, password = body.ChallengeResponses.NEW_PASSWORD;
        const set = await call(port, 'AdminSetUserPassword', { UserPoolId: body.UserPoolId, Username: name, Password: password, Permanent: true }, headers);
        if (set.status !== 200)
            return set;
        return call(port, 'AdminInitiateAuth', { UserPoolId: body.UserPoolId, ClientId: body.ClientId,
            AuthFlow: 'ADMIN_USER_PASSWORD_AUTH', AuthParameters: { USERNAME: name, PASSWORD: password } }, headers);
    }
    if (target === 'AdminUpdateUserAttributes' && body.UserAttributes.some(a => a.Name === 'email_verified')
        && !body.UserAttributes.some(a => a.Name === 'email')) {
        const email = ((await userOf(body.UserPoolId, body.Username)).body.UserAttributes || []).find(a => a.Name === 'email');
        if (email)
            body.UserAttributes.push(email);
    }
    return call(port, target, body, headers);
}

require('cognito-local/lib/server').createDefaultServer(require('pino')({ level: 'warn' }))
    .then(server => server.start())
    .then(server => {
        const port = server.address().port;
        http.createServer((request, response) => {
            const chunks = [];
            request.on('data', chunk => chunks.push(chunk));
            request.on('end', async () => {
                const text = Buffer.concat(chunks).toString();
                const headers = { ...request.headers };
                delete headers['content-length'];
                const target = String(request.headers['x-amz-target'] || '').replace(PREFIX, '');
                try {
                    const answer = await handle(port, target, text ? JSON.parse(text) : {}, headers);
                    response.writeHead(answer.status, { 'content-type': 'application/x-amz-json-1.1' });
                    response.end(JSON.stringify(answer.body));
                } catch (e) {
                    response.writeHead(500, { 'content-type': 'application/x-amz-json-1.1' });
                    response.end(JSON.stringify({ __type: 'InternalErrorException', message: String(e) }));
                }
            });
        }).listen(Number(process.argv[2]), 'localhost', () => console.log('cognito-local on port ' + process.argv[2]));
    });
