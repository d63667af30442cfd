// Stand-in for Google Cloud Firestore: the Firestore gRPC emulator on the port given.
const { FirestoreServer } = require("@firestore-emulator/server");
new FirestoreServer().start(Number(process.argv[2]));
