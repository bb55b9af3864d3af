// A shim beside a stand-in, not part of the program: starts s3rver (the npm registry's S3 stand-in)
// and bridges one gap of it. The AWS SDK sends an upload in signed chunks ("aws-chunked", the
// content SHA-256 STREAMING-AWS4-HMAC-SHA256-PAYLOAD), which S3 decodes but s3rver keeps as it is;
// here each such body is decoded before s3rver reads it. Its keys are S3RVER / S3RVER.
// Usage: NODE_PATH=<folder holding s3rver> node s3rver-shim.js PORT DIRECTORY
const S3rver = require('s3rver');
const { Transform } = require('stream');

/** Decodes "<hex size>;chunk-signature=...\r\n<data>\r\n" chunks up to the empty last one. */
function dechunk() {
    let buffer = Buffer.alloc(0), left = 0, skip = 0, ended = false;
    return new Transform({
        transform(data, encoding, done) {
            buffer = Buffer.concat([buffer, data]);
            while (!ended) {
                if (skip) {
                    if (buffer.length < skip) break;
                    buffer = buffer.subarray(skip);
                    skip = 0;
                } else if (left) {
                    const n = Math.min(left, buffer.length);
                    if (!n) break;
                    this.push(buffer.subarray(0, n));
                    buffer = buffer.subarray(n);
                    left -= n;
                    skip = left ? 0 : 2;
                } else {
                    const end = buffer.indexOf('\r\n');
                    if (end < 0) break;
                    left = parseInt(buffer.subarray(0, end).toString().split(';')[0], 16);
                    buffer = buffer.subarray(end + 2);
                    ended = !left;
                }
            }
            done();
        }
    });
}

const server = new S3rver({ port: Number(process.argv[2]), address: 'localhost', directory: process.argv[3], silent: true });

server.middleware.unshift((ctx, next) => {
    if (String(ctx.get('x-amz-content-sha256')).startsWith('STREAMING-')) {
        const encoding = ctx.get('content-encoding').replace(/aws-chunked,?\s*/, '');
        if (encoding) ctx.req.headers['content-encoding'] = encoding;
        else delete ctx.req.headers['content-encoding'];
        ctx.req = ctx.req.pipe(dechunk());
    }
    return next();
});
server.run().then(() => console.log('s3rver on port ' + process.argv[2]));
