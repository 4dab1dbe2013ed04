/*
 * Exposes order and catalog operations to sibling apps through ContentProvider.call, while all
 * URI-based CRUD methods throw. Every call must pass both a permission check and a signature match
 * with this app before anything is read. The calling package then picks the command set: the staff
 * app can list orders and advance their status, and the manager app can list and save catalog
 * items and list and settle finished orders. Replies are Bundles whose order lists are JSON built
 * by Orders.encode.
 */
package cn.meldano.demo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

public final class OrderProvider extends ContentProvider {
    /**
     * Built with seeding off, so an empty preferences file yields an empty order list here.
     */
    private Orders.Store store;
    private Catalog.Store catalog;

    @Override public boolean onCreate() {
        store = new Orders.Store(getContext(), false);
        catalog = new Catalog.Store(getContext());
        return true;
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }
    @Override public Bundle call(String method, String id, Bundle extra) {
        // Both checks must pass, because either failure throws before any store is touched:
        // holding the permission is not enough without a signature matching this app's own uid.
        if (getContext().checkCallingPermission("cn.meldano.elder.demo.SHARED_ORDERS") != PackageManager.PERMISSION_GRANTED
                || getContext().getPackageManager().checkSignatures(Process.myUid(), Binder.getCallingUid())
                != PackageManager.SIGNATURE_MATCH) {
            throw new SecurityException("This demo provider is restricted to the companion APKs.");
        }
        // Role comes from the caller's package name, not from the method name, so a manager
        // package sending "list" is rejected as an unrecognized command.
        final String caller = getCallingPackage();
        final Bundle reply = new Bundle();
        if (Orders.STAFF.equals(caller)) {
            if ("list".equals(method)) {
                // Protected encoding blanks each person and sends priceCents as -1, so the staff
                // app never sees customer prices.
                reply.putString("orders", Orders.encode(store.list(), true));
            } else if ("change".equals(method) && extra != null && id != null) {
                // A null or wrong "expected" status makes Store.change return false rather than
                // throw.
                reply.putBoolean("changed", store.change(id,
                        extra.getString("expected"), extra.getString("next")));
            } else throw new IllegalArgumentException("Unrecognized staff command");
        } else if (Catalog.MANAGER.equals(caller)) {
            if ("catalog.list".equals(method)) {
                reply.putString("catalog", Catalog.encode(catalog.list()));
            } else if ("catalog.save".equals(method) && extra != null) {
                try {
                    Catalog.Service item;
                    // Holding the catalog lock keeps the read of the old payout and the save
                    // together, so another writer on that lock cannot slip in between.
                    synchronized (Catalog.Store.LOCK) {
                        Catalog.Service existing = id == null ? null : catalog.get(id);
                        // A missing field keeps the existing payout, or -1 for a new item, never 0.
                        int payout = extra.getInt("payoutCents", existing == null ? -1 : existing.payoutCents);
                        // Example: updating an item with payout 4500 and no "payoutCents" key
                        // saves 4500 again.
                        item = catalog.save(id, extra.getString("name"), extra.getInt("cents"), payout, extra.getBoolean("active"));
                    }
                    // The reply echoes the saved item, including any id assigned by the save, so
                    // the manager can show it without another list call.
                    reply.putString("id", item.id);
                    reply.putString("name", item.name);
                    reply.putInt("cents", item.cents);
                    reply.putInt("payoutCents", item.payoutCents);
                    reply.putBoolean("active", item.active);
                } catch (IllegalArgumentException invalid) {    // Return a normal business error across the Binder boundary.
                    reply.putString("error", invalid.getMessage());
                }
            } else if ("settlements.list".equals(method)) {
                // Settlement records are already stripped to settlement fields, and protected
                // encoding also withholds the price.
                reply.putString("orders", Orders.encode(store.settlementList(), true));
            } else if ("settlements.mark".equals(method) && id != null) {
                reply.putBoolean("changed", store.settle(id));
            } else throw new IllegalArgumentException("Unrecognized manager command");
        } else {
            throw new SecurityException("Unknown companion package.");
        }
        return reply;
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public String getType(Uri uri) { return null; }
}
