/*
 * Keeps BLE scan results for a RecyclerView in first-seen order, with one row per MAC address.
 * addScanResult overwrites the row that already holds the same MAC and redraws only that row;
 * otherwise it appends a new row. clearScanResults empties the list. Each inflated row gets a
 * click handler that passes the clicked view to the listener set through
 * setOnAdapterItemClickListener. getItemAtPosition returns the stored result for a row position,
 * and onBindViewHolder shows the device name and the MAC with the signal in dBm.
 */
package eu.tordedex.applifit.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.polidea.rxandroidble2.scan.ScanResult;

import eu.tordedex.applifit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scan results, one row per device: a device seen again replaces its earlier result in place.
 */
public class ScanResultsAdapter extends RecyclerView.Adapter<ScanResultsAdapter.ViewHolder> {

    /**
     * Receives the row view that was clicked, not a position or a ScanResult.
     */
    public interface OnAdapterItemClickListener {
        void onAdapterViewClick(View view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView mac;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.scan_result_name);
            mac = itemView.findViewById(R.id.scan_result_mac);
        }
    }

    /**
     * Backing list in row order. It holds at most one entry per MAC address, because addScanResult
     * replaces a match before it appends.
     */
    private final List<ScanResult> data = new ArrayList<>();
    private OnAdapterItemClickListener onAdapterItemClickListener;

    public void addScanResult(ScanResult bleScanResult) {
        String macAddress = bleScanResult.getBleDevice().getMacAddress();
        // A linear search by MAC. A device seen again keeps its row index, so only that row is
        // rebound.
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getBleDevice().getMacAddress().equals(macAddress)) {
                data.set(i, bleScanResult);
                notifyItemChanged(i);
                return;
            }
        }
        data.add(bleScanResult);
        // The new entry is last, so its index is size minus one.
        notifyItemInserted(data.size() - 1);
    }

    public void clearScanResults() {
        data.clear();
        notifyDataSetChanged();
    }

    public ScanResult getItemAtPosition(int position) {
        return data.get(position);
    }

    public void setOnAdapterItemClickListener(OnAdapterItemClickListener onAdapterItemClickListener) {
        this.onAdapterItemClickListener = onAdapterItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_scan_result, parent, false);
        // The listener is read when the click happens, so one set after the rows were created
        // still gets clicks. With none set, a click does nothing.
        itemView.setOnClickListener(view -> {
            if (onAdapterItemClickListener != null) onAdapterItemClickListener.onAdapterViewClick(view);
        });
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ScanResult scanResult = data.get(position);
        holder.name.setText(scanResult.getBleDevice().getName());
        // An RSSI of -60 shows as the MAC, two spaces, then "-60 dBm".
        holder.mac.setText(scanResult.getBleDevice().getMacAddress() + "  " + scanResult.getRssi() + " dBm");
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
