/**
 * Stand-in PC/SC reader: a module so that IcedTea-Web's javaws can load it with --module-path.
 */
module stubpcsc {
    requires java.smartcardio;
    exports stubpcsc;
}
